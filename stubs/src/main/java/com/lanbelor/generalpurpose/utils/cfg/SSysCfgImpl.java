package com.lanbelor.generalpurpose.utils.cfg;

/** Stand-in for the system configuration: the setting ssl.protocol (system property). */
public class SSysCfgImpl {

	private static final SSysCfgImpl INSTANCE = new SSysCfgImpl();

	public static SSysCfgImpl instance(){return INSTANCE;};

	public String getSSLProtocol(){return System.getProperty("ssl.protocol", "TLS");};
}
