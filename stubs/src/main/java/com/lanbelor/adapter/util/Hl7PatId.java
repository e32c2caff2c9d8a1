package com.lanbelor.adapter.util;

import com.tmed.cldtoehr.pat.*;

/** Stand-in for the HL7 adapter's patient ID: ID, namespace and universal ID of its domain (a CX). */
public class Hl7PatId {

	private final String patId;
	private final String nameSpace;
	private final String domainId;

	public Hl7PatId(String patId, String nameSpace, String domainId) {
		this.patId = patId;
		this.nameSpace = nameSpace;
		this.domainId = domainId;
	}

	public String getPatId(){return patId;};
	public String getNameSpace(){return nameSpace;};
	public String getDomainId(){return domainId;};
	public EhrPIDClientDto createPix(){return new EhrPIDClientDto(patId, new EhrDomainClientDto(nameSpace, domainId));};
}
