package com.tmed.cldtoehr.pat;

/** Stand-in for the client DTO of a patient ID: the ID, its domain and its type. */
public class EhrPIDClientDto {

	public static final int PID_TYPE_LOCAL = 1;
	public static final int PID_TYPE_AFFINITY = 2;
	public static final int PID_TYPE_OTHER = 3;

	private String patientID;
	private EhrDomainClientDto domain;
	private int pidType;

	public EhrPIDClientDto(String patientID, EhrDomainClientDto domain) {
		this.patientID = patientID;
		this.domain = domain;
	}

	public String getPatientID(){return patientID;};
	public EhrDomainClientDto getDomain(){return domain;};
	public int getPidType(){return pidType;};
	public void setPidType(int pidType){this.pidType = pidType;};
	public String toString(){return patientID + "^^^" + (domain == null ? "" : domain.getAuthNamespaceID() + "&" + domain.getAuthUniversalID());};
}
