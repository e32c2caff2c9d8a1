package com.tmed.hl7.util;

/** Stand-in for the HL7 library's audit parameters of one HL7 v2 transaction. */
public class HL7AuditParameter {

	private String auditSourceID;
	private String sendingApplication;
	private String sendingFacility;
	private String receivingApplication;
	private String receivingFacility;
	private String sendingUsername;

	public String getAuditSourceID(){return auditSourceID;};
	public void setAuditSourceID(String auditSourceID){this.auditSourceID = auditSourceID;};
	public String getSendingApplication(){return sendingApplication;};
	public void setSendingApplication(String sendingApplication){this.sendingApplication = sendingApplication;};
	public String getSendingFacility(){return sendingFacility;};
	public void setSendingFacility(String sendingFacility){this.sendingFacility = sendingFacility;};
	public String getReceivingApplication(){return receivingApplication;};
	public void setReceivingApplication(String receivingApplication){this.receivingApplication = receivingApplication;};
	public String getReceivingFacility(){return receivingFacility;};
	public void setReceivingFacility(String receivingFacility){this.receivingFacility = receivingFacility;};
	public String getSendingUsername(){return sendingUsername;};
	public void setSendingUsername(String sendingUsername){this.sendingUsername = sendingUsername;};
}
