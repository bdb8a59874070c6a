package com.zalbevo.powernzb.sabAPI;

/**
 * A SABnzbd server from the settings (sab_name_N, sab_host_N, sab_port_N, sab_api_N,
 * sab_use_ssl_N).
 */
public class SabServer {
	String name_;
	String host_;
	String port_;
	String api_;
	boolean ssl_;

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

	public String getPort() {
		return port_;
	}

	public void setPort(String port) {
		port_ = port;
	}

	public String getApi() {
		return api_;
	}

	public void setApi(String api) {
		api_ = api;
	}

	public boolean isSsl() {
		return ssl_;
	}

	public void setSsl(boolean ssl) {
		ssl_ = ssl;
	}

	/** The server's API address, e.g. http://host:8080/api. */
	public String getApiUrl() {
		return (ssl_ ? "https://" : "http://") + host_ + ":" + port_ + "/api";
	}
}
