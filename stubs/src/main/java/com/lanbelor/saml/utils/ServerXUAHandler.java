/*
 * Wraps copies of the given assertions in a new namespace-aware wsse:Security document.
 */
package com.lanbelor.saml.utils;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

/** Stand-in for the SAML library's XUA handler: the WS-Security header that carries the assertions. */
public class ServerXUAHandler {

	public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	public static Document createWSSEHeader(Element[] assertions) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element security = doc.createElementNS(WSSE, "wsse:Security");
		doc.appendChild(security);
		for (Element assertion : assertions) {
			security.appendChild(doc.importNode(assertion, true));
		}
		return doc;
	}
}
