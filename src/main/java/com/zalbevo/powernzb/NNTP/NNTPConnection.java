/*
 * Wraps an Apache Commons Net NNTPClient to copy article bodies into a caller's byte buffer.
 * downloadSegment connects when needed through tryConnect, which sets up TLS if the server uses
 * SSL and logs in if a login is configured. It then selects the group and copies the body in.
 * tryDisconnect closes the socket and swaps in a fresh client with the same timeouts, so the next
 * download reconnects.
 */
package com.zalbevo.powernzb.NNTP;

import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.IOException;
import java.io.Reader;
import java.net.SocketException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

public class NNTPConnection {

	String LOG="NNTPConnection";
	NNTPClient client;
	
	/**
	 * authenticated holds the last login result and stays false when the server uses no login.
	 */
	boolean inUse=false,authenticated=false;
	
	ServerCredentials server;
	/**
	 * Read chunk size; each chunk is re-encoded into the caller's byte buffer.
	 */
	char[] char_buffer;
	
	public NNTPConnection(ServerCredentials server,int connectTimout,int defaultTimeout) {
		char_buffer = new char[50000];

		this.server=server;
		client = new NNTPClient();
		
		if (GD.DEBUG) Log.d(LOG,"Server = "+server.getServer()+
				", Port = "+Integer.toString(server.getPort())+
				", SSL? = "+Boolean.toString(server.isSSL())+
				", Login? = "+Boolean.toString(server.isLogin())+
				", User = "+server.getUsername()
				);
		client.setConnectTimeout(connectTimout);
		client.setDefaultTimeout(defaultTimeout);
	}
	
	protected void setInUse(boolean value) {
		inUse=value;
	}
	
	public boolean isInUse() {
		return inUse;
	}
	public boolean isAuthenticated() {
		return authenticated;
	}
	public boolean isConnected() {
		return client.isConnected();
	}

	public NewsgroupInfo[] listNewsgroups(String wildmat) throws IOException{
		return client.listNewsgroups(wildmat);
	}
	
	public void tryConnect() throws SocketException,IOException {		
		if (!client.isConnected()) {
			if (GD.DEBUG) Log.d(LOG,"tryConnect, trying to connect...");
			if (GD.DEBUG) Log.d(LOG,"server = "+server.toString());

			// The socket factory must be set before connect; with isIgnoreSSLCert the TLS context
			// gets a trust manager whose checks do nothing, otherwise the platform default factory
			// is used.
			if (server.isSSL()) {
				SSLContext sslContext = null;
				SocketFactory factory;
				
				if (server.isIgnoreSSLCert()) {
				      TrustManager tm = new X509TrustManager() {
			        	    
			    	         public X509Certificate[] getAcceptedIssuers(){return null;}
			         	    public void checkClientTrusted(X509Certificate[] certs, String authType){}
			         	    public void checkServerTrusted(X509Certificate[] certs,	String authType){}
			    	   };
			    	   
			    	   TrustManager[] tms = new TrustManager[1];
			    	   tms[0] = tm;

			           
			        try {
			        	sslContext = SSLContext.getInstance("TLS");
			        	sslContext.init(null, tms,new SecureRandom());
			        } catch (NoSuchAlgorithmException e) {
			           e.printStackTrace();
			        } catch (KeyManagementException e) {
			           e.printStackTrace();
			        }
				    factory= sslContext.getSocketFactory();
				
				} else {
					factory=SSLSocketFactory.getDefault();
				}
				client.setSocketFactory(factory);
			}

			try {				
				client.connect(server.getServer(), server.getPort());
				
				if (server.isLogin()) {
					authenticated=client.authenticate(server.getUsername(), server.getPassword());
				}
			} catch (Exception e) {
				// wait 500ms, then retry once on a fresh socket
				if (client.isConnected()) client.disconnect();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					// Restores the interrupt flag so the caller can still see it.
					Thread.currentThread().interrupt();
				}
				// If this second try fails, its exception reaches the caller.
				client.connect(server.getServer(), server.getPort());
				
				if (server.isLogin()) {
					authenticated=client.authenticate(server.getUsername(), server.getPassword());
				}
				
			}
			if (GD.DEBUG) Log.d(LOG,"tryConnect, ...connected");
		
		}
	}
	
	public void tryDisconnect() {
		if (client != null) {
			// Timeouts are read before the disconnect so the replacement client can be given them.
			int connectTimeout = client.getConnectTimeout(), defaultTimeout = client.getDefaultTimeout();
			try {
				client.disconnect();
			} catch (Throwable e) {
				if (GD.DEBUG) Log.e(LOG,"tryDisconnect: "+e.toString());
			}
			// the new client keeps the timeouts, so a stalled server can't block a read for ever
			client = new NNTPClient();
			client.setConnectTimeout(connectTimeout);
			client.setDefaultTimeout(defaultTimeout);
		}
	}
	
	/**
	 * Returns the body length in bytes, -1 when no body comes back for the article, or -2 when it
	 * does not fit in buffer. ISO-8859-1 maps each char to one byte, so c chars become c bytes at
	 * offset addr.
	 */
	public int downloadSegment(
			String group,String article_id,byte[] buffer
			)throws SocketException, IOException {
		if (GD.DEBUG) Log.d(LOG,"downloadSegment: group = "+group+" article_id = "+article_id);
		Reader reader=null;
		
			this.tryConnect();
			
			client.selectNewsgroup(group);
	
			int len=0;
			reader=client.retrieveArticleBody(article_id);
			if (reader != null)
			{
				int addr = 0;

				int c = reader.read(char_buffer);
				while (c > -1 && client.isConnected()) {
					
					try {
						// get throws IndexOutOfBoundsException when fewer than c bytes remain in
						// buffer after addr.
						Charset.forName("ISO-8859-1").encode(CharBuffer.wrap(char_buffer,0,c))	.get(buffer, addr, c);
					} catch (IndexOutOfBoundsException e) {
						// Buffer not large enough
						return -2;
					}
					addr+=c;
					c = reader.read(char_buffer);
				}	
				len=addr;
				
				// A dropped link ends the read early; raising IOException makes DownloadThread
				// disconnect and retry instead of decoding a partial body.
				if (!client.isConnected()) {
					throw new IOException("Not still connected after message download");
				}

			} else {

				len=-1;
						
			}				
			return len;
	}
}
