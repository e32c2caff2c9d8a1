package com.lanbelor.translog.soap;

import javax.xml.soap.SOAPMessage;

import com.lanbelor.translog.STLTransaction;

/** Stand-in for the transaction log's callback: stamps an outgoing SOAP message with the STL id. */
public class STLSoapMsgCreatorCallBack {

	private final STLTransaction stl;
	private final boolean request;

	public STLSoapMsgCreatorCallBack(STLTransaction stl, boolean request) {
		this.stl = stl;
		this.request = request;
	}

	public void beforeSaveChanges(SOAPMessage sm) {
		sm.getMimeHeaders().setHeader(request ? "STL-Request" : "STL-Response", stl.getId());
	}
}
