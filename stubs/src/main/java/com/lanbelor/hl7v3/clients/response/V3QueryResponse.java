package com.lanbelor.hl7v3.clients.response;

import java.util.*;

import com.lanbelor.hl7v3.ws.common.*;

/** Stand-in for the answer of an HL7 v3 query: its query response code and, where it failed, the reasons. */
public class V3QueryResponse extends V3Response {

	private CE queryResponseCode;
	private List<CD> mitigatedReason = new ArrayList<CD>();
	private List<CE> triggerReason = new ArrayList<CE>();

	public CE getQueryResponseCode(){return queryResponseCode;};
	public void setQueryResponseCode(CE queryResponseCode){this.queryResponseCode = queryResponseCode;};
	public List<CD> getMitigatedReason(){return mitigatedReason;};
	public List<CE> getTriggerReason(){return triggerReason;};
}
