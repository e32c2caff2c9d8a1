package com.lanbelor.translog.soap.contents;

import javax.xml.soap.SOAPMessage;

import com.lanbelor.translog.soap.STLSoapUtil;

/** Stand-in for the transaction log's text content of a SOAP message. */
public class STLSoapTxtContent {

	private final String text;

	public STLSoapTxtContent(SOAPMessage sm, String title, boolean outbound) throws Exception {
		text = title + (outbound ? " >> " : " << ") + new String(STLSoapUtil.soapToByteA(sm), "UTF-8");
	}

	public String toString(){return text;};
}
