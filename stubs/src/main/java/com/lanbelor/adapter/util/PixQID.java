package com.lanbelor.adapter.util;

/** Stand-in for the HL7 adapter's PIX query ID. */
public class PixQID {

	private final Hl7PatId pid;

	public PixQID(Hl7PatId pid){this.pid = pid;};

	public Hl7PatId getPid(){return pid;};
}
