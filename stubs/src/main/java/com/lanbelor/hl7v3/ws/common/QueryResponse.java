package com.lanbelor.hl7v3.ws.common;

/** Stand-in for the HL7 v3 query response codes. */
public enum QueryResponse {
	OK, NF, AE, QE
}
