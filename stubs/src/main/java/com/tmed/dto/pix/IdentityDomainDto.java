package com.tmed.dto.pix;

/** Stand-in for the HL7 v2 side's DTO of an identity domain. */
public class IdentityDomainDto {

	private final String nameSpace;
	private final String universalId;

	public IdentityDomainDto(String nameSpace, String universalId) {
		this.nameSpace = nameSpace;
		this.universalId = universalId;
	}

	public String getNameSpace(){return nameSpace;};
	public String getUniversalId(){return universalId;};
}
