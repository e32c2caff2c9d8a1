package com.tmed.hl7.util;

/** Stand-in for the HL7 library's query result: the DTOs that the answer held. */
public class HL7QueryResult {

	private final Object[] dtos;

	public HL7QueryResult(Object[] dtos){this.dtos = dtos;};

	public Object[] getDtos(){return dtos;};
}
