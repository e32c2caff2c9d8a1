package com.lanbelor.hl7v3.clients;

import java.util.*;

import javax.xml.bind.annotation.XmlRootElement;

import com.lanbelor.hl7v3.ws.common.*;

/** Stand-in for the body of an HL7 v3 request: the operation, its sender and receiver and its payload. */
@XmlRootElement(name = "request", namespace = V3Client.NS)
public class V3Request {

	public String operation;
	public II senderDevice, senderOrganization, receiverDevice, receiverOrganization, dataEnterer, authorOrPerformerDevice;
	/** the patient fed, or the query's filter */
	public PRPAMT201301UV02Patient patient;
	/** the ID of a PIX query */
	public II queryId;
	/** the domains a query returns, or the donor's IDs of a merge or link */
	public List<II> otherIds = new ArrayList<II>();
	public Integer quantity;
	public String matchAlgorithm, changedFrom, changedTo, reasonCode;
}
