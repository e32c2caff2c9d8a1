/*
 * Builds an SSL socket factory from the values set beforehand. A keystore given as bytes feeds a
 * key manager and another feeds a trust manager; a null one passes null to SSLContext.init, which
 * then uses the JDK's default. A non-blank, comma-separated cipher list is split and trimmed
 * around the commas, then enabled on every socket the wrapping factory creates.
 */
package com.lanbelor.hl7v3.ssl;

import java.io.*;
import java.net.*;
import java.security.KeyStore;

import javax.net.ssl.*;

/** Stand-in for the HL7 v3 client's SSL settings: keystores, protocol and cipher suites. */
public class SSLConfiguration {

	private String protocol;
	private String ciphersuites;
	private byte[] privateCertificate;
	private String privateCertificatePassword;
	private byte[] trustedCertificate;
	private String trustedCertificatePassword;

	public void setProtocol(String protocol){this.protocol = protocol;};
	public void setCiphersuites(String ciphersuites){this.ciphersuites = ciphersuites;};
	public void setPrivateCertificate(byte[] privateCertificate){this.privateCertificate = privateCertificate;};
	public void setPrivateCertificatePassword(String password){privateCertificatePassword = password;};
	public void setTrustedCertificate(byte[] trustedCertificate){this.trustedCertificate = trustedCertificate;};
	public void setTrustedCertificatePassword(String password){trustedCertificatePassword = password;};

	/** the socket factory of an SSL context from the keystores (the JDK's defaults where none is set) */
	public SSLSocketFactory createSocketFactory() throws Exception {
		KeyManagerFactory kmf = null;
		if (privateCertificate != null) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(privateCertificate, privateCertificatePassword), privateCertificatePassword.toCharArray());
		}
		TrustManagerFactory tmf = null;
		if (trustedCertificate != null) {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trustedCertificate, trustedCertificatePassword));
		}
		SSLContext ctx = SSLContext.getInstance(protocol);
		ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		if (ciphersuites != null && ciphersuites.trim().length() > 0) {
			return withCipherSuites(ctx.getSocketFactory(), ciphersuites.trim().split("\\s*,\\s*"));
		}
		return ctx.getSocketFactory();
	}

	/** each socket of the factory with only these cipher suites enabled */
	private static SSLSocketFactory withCipherSuites(SSLSocketFactory f, String[] suites) {
		return new SSLSocketFactory() {
			private Socket enable(Socket s) {
				((SSLSocket) s).setEnabledCipherSuites(suites);
				return s;
			}
			public String[] getDefaultCipherSuites(){return suites;};
			public String[] getSupportedCipherSuites(){return f.getSupportedCipherSuites();};
			public Socket createSocket() throws IOException {return enable(f.createSocket());};
			public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException {return enable(f.createSocket(s, h, p, a));};
			public Socket createSocket(String h, int p) throws IOException {return enable(f.createSocket(h, p));};
			public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException {return enable(f.createSocket(h, p, l, lp));};
			public Socket createSocket(InetAddress h, int p) throws IOException {return enable(f.createSocket(h, p));};
			public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException {return enable(f.createSocket(h, p, l, lp));};
		};
	}

	private static KeyStore load(byte[] keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(new ByteArrayInputStream(keystore), password == null ? null : password.toCharArray());
		return ks;
	}
}
