package com.tmed.cldtoehr.pat;

/** Stand-in for the client DTO of an identity domain (assigning authority). */
public class EhrDomainClientDto {

	private String authNamespaceID;
	private String authUniversalID;

	public EhrDomainClientDto(String authNamespaceID, String authUniversalID) {
		this.authNamespaceID = authNamespaceID;
		this.authUniversalID = authUniversalID;
	}

	public String getAuthNamespaceID(){return authNamespaceID;};
	public String getAuthUniversalID(){return authUniversalID;};
}
