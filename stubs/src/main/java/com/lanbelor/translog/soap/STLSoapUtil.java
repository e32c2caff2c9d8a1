package com.lanbelor.translog.soap;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

/** Stand-in for the transaction log's SOAP helpers. */
public class STLSoapUtil {

	public static byte[] soapToByteA(SOAPMessage sm) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sm.writeTo(out);
		return out.toByteArray();
	}
}
