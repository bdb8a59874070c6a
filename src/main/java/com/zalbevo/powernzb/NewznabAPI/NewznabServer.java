package com.zalbevo.powernzb.NewznabAPI;

import java.io.Serializable;

/**
 * One Newznab indexer as the user set it up: its name, web address, API key and connection
 * choices. Saved with the indexer list (newznab.dat) and shown by name in the preset spinner.
 */
public class NewznabServer implements Serializable {
	/**
	 * Must stay 1 while the fields are kept, or a saved indexer list no longer reads back.
	 */
	private static final long serialVersionUID = 1L;

	String name_ = "";
	String host_ = "";
	String api_ = "";
	boolean enabled_ = false;
	boolean altConnection_ = false;
	boolean ignoreCert_ = false;

	public String getName() {
		return name_;
	}

	public void setName(String name) {
		name_ = name;
	}

	public String getHost() {
		return host_;
	}

	public void setHost(String host) {
		host_ = host;
	}

	public String getApi() {
		return api_;
	}

	public void setApi(String api) {
		api_ = api;
	}

	public boolean isEnabled() {
		return enabled_;
	}

	public void setEnabled(boolean enabled) {
		enabled_ = enabled;
	}

	public boolean isAltConnection() {
		return altConnection_;
	}

	public void setAltConnection(boolean altConnection) {
		altConnection_ = altConnection;
	}

	public boolean isIgnoreCert() {
		return ignoreCert_;
	}

	public void setIgnoreCert(boolean ignoreCert) {
		ignoreCert_ = ignoreCert;
	}

	/** The indexer's API address: "api" under the host, e.g. http://nzb.su/api. */
	public String getFullHost() {
		return host_.endsWith("/") ? host_ + "api" : host_ + "/api";
	}

	@Override
	public String toString() {
		return name_;
	}
}
