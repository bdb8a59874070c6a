/*
 * Holds one news server's address, port, SSL choices and login. set changes the values in place,
 * so every holder of the object sees the new values, and the constructor goes through set too.
 */
package com.zalbevo.powernzb.NNTP;

import java.io.Serializable;

public class ServerCredentials implements Serializable {

	/**
	 * The version number is fixed, so the serialized form is not tied to a computed class version.
	 */
	private static final long serialVersionUID = 1L;

	String server_;
	int port_;
	boolean ssl_;
	boolean ignoreSSLCert_;
	/**
	 * Whether to log in with the username and password below.
	 */
	boolean login_;
	String username_;
	String password_;

	public ServerCredentials(String server, int port, boolean ssl, boolean ignoreSSLCert,
			boolean login, String username, String password) {
		set(server, port, ssl, ignoreSSLCert, login, username, password);
	}

	/** New values for this object, which the download threads hold and reconnect with. */
	public void set(String server, int port, boolean ssl, boolean ignoreSSLCert,
			boolean login, String username, String password) {
		server_ = server;
		port_ = port;
		ssl_ = ssl;
		ignoreSSLCert_ = ignoreSSLCert;
		login_ = login;
		username_ = username;
		password_ = password;
	}

	public String getServer() {
		return server_;
	}

	public int getPort() {
		return port_;
	}

	public boolean isSSL() {
		return ssl_;
	}

	public boolean isIgnoreSSLCert() {
		return ignoreSSLCert_;
	}

	public boolean isLogin() {
		return login_;
	}

	public String getUsername() {
		return username_;
	}

	public String getPassword() {
		return password_;
	}

	// The password is deliberately left out, this ends up in the debug log
	public String toString() {
		return "ServerCredentials [server=" + server_ + ", port=" + port_ + ", ssl=" + ssl_
				+ ", ignoreSSLCert=" + ignoreSSLCert_ + ", login=" + login_
				+ ", username=" + username_ + "]";
	}
}
