/*
 * Holds a patient's ID lists, which callers fill through the getters, and the patient's
 * demographics.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.*;

/** Stand-in for the HL7 v3 patient of a feed or a query: IDs (id, other IDs) and demographics. */
public class PRPAMT201301UV02Patient {

	private List<II> id = new ArrayList<II>();
	private List<II> otherIds = new ArrayList<II>();
	private String familyName;
	private String givenName;
	private String birthTime;
	private CE administrativeGender;

	public List<II> getId(){return id;};
	public List<II> getOtherIds(){return otherIds;};
	public String getFamilyName(){return familyName;};
	public void setFamilyName(String familyName){this.familyName = familyName;};
	public String getGivenName(){return givenName;};
	public void setGivenName(String givenName){this.givenName = givenName;};
	public String getBirthTime(){return birthTime;};
	public void setBirthTime(String birthTime){this.birthTime = birthTime;};
	public CE getAdministrativeGender(){return administrativeGender;};
	public void setAdministrativeGender(CE administrativeGender){this.administrativeGender = administrativeGender;};
}
