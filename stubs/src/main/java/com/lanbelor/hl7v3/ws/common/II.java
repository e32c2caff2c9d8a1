package com.lanbelor.hl7v3.ws.common;

/** Stand-in for the HL7 v3 instance identifier: root (domain OID), extension (ID), assigning authority name. */
public class II {

	private String root;
	private String extension;
	private String assigningAuthorityName;

	public String getRoot(){return root;};
	public void setRoot(String root){this.root = root;};
	public String getExtension(){return extension;};
	public void setExtension(String extension){this.extension = extension;};
	public String getAssigningAuthorityName(){return assigningAuthorityName;};
	public void setAssigningAuthorityName(String assigningAuthorityName){this.assigningAuthorityName = assigningAuthorityName;};
	public String toString(){return extension + (root == null ? "" : "^^^" + assigningAuthorityName + "&" + root);};
}
