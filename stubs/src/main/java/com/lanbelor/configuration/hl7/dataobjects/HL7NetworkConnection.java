package com.lanbelor.configuration.hl7.dataobjects;

/** Stand-in for the configuration's HL7 network connection: host (a URL for v3), port, encryption. */
public class HL7NetworkConnection {

	private final String host;
	private final int port;
	private final boolean encrypted;
	private final String cipherSuite;

	public HL7NetworkConnection(String host, int port, boolean encrypted, String cipherSuite) {
		this.host = host;
		this.port = port;
		this.encrypted = encrypted;
		this.cipherSuite = cipherSuite;
	}

	public String getHL7HostnameTranslated(){return host;};
	public int getHL7Port(){return port;};
	public boolean isHL7Encrypted(){return encrypted;};
	public String getHL7CipherSuite(){return cipherSuite;};
	public String toString(){return host + ":" + port + (encrypted ? " (encrypted)" : "");};
}
