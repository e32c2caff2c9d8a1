package com.lanbelor.configuration.hl7.dataobjects;

/** Stand-in for the configuration's HL7 device: its name, audit flag and keystores. */
public class HL7Device {

	private final String name;
	private final boolean auditLog;
	private final byte[] privateKeystore;
	private final String privatePassword;
	private final byte[] trustedKeystore;
	private final String trustedPassword;

	public HL7Device(String name, boolean auditLog, byte[] privateKeystore, String privatePassword,
			byte[] trustedKeystore, String trustedPassword) {
		this.name = name;
		this.auditLog = auditLog;
		this.privateKeystore = privateKeystore;
		this.privatePassword = privatePassword;
		this.trustedKeystore = trustedKeystore;
		this.trustedPassword = trustedPassword;
	}

	public String getHL7DeviceName(){return name;};
	public boolean isHL7AuditLog(){return auditLog;};
	public byte[] getHL7PrivateKeystoreBinary(){return privateKeystore;};
	public String getHL7PrivateKeystorePassword(){return privatePassword;};
	public byte[] getHL7TrustedKeystoreBinary(){return trustedKeystore;};
	public String getHL7TrustedKeystorePassword(){return trustedPassword;};
}
