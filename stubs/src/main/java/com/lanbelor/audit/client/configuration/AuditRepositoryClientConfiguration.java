package com.lanbelor.audit.client.configuration;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Stand-in for the audit client's repository settings (system properties audit.host, default
 * localhost, and audit.port, default 514); sends an audit record as a syslog UDP datagram.
 */
public class AuditRepositoryClientConfiguration {

	private static final AuditRepositoryClientConfiguration INSTANCE = new AuditRepositoryClientConfiguration();

	public static AuditRepositoryClientConfiguration getInstance(){return INSTANCE;};

	public void send(String source, String enterprise, String operation, String user, boolean success) throws Exception {
		String record = "<85>1 " + Instant.now() + " - " + source + " - - - operation=" + operation
				+ " enterprise=" + enterprise + " user=" + user + " outcome=" + (success ? "0" : "8");
		byte[] data = record.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(System.getProperty("audit.host", "localhost")),
					Integer.getInteger("audit.port", 514)));
		}
	}
}
