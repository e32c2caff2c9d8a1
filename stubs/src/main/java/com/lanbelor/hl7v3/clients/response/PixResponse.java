package com.lanbelor.hl7v3.clients.response;

import java.util.*;

import com.lanbelor.hl7v3.ws.common.II;

/** Stand-in for the answer of an HL7 v3 PIX query: the patient's IDs and its other IDs. */
public class PixResponse extends V3QueryResponse {

	private List<II> patientIds = new ArrayList<II>();
	private List<II> otherIds = new ArrayList<II>();

	public List<II> getPatientIds(){return patientIds;};
	public List<II> getOtherIds(){return otherIds;};
}
