package com.lanbelor.hl7v3.clients.response;

import java.util.*;

import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

/** Stand-in for the answer of an HL7 v3 PDQ query: the patients found. */
public class PdqResponse extends V3QueryResponse {

	private List<PRPAMT201301UV02Patient> patients = new ArrayList<PRPAMT201301UV02Patient>();

	public List<PRPAMT201301UV02Patient> getPatients(){return patients;};
}
