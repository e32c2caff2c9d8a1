package com.tmed.dto.pix;

import java.util.ArrayList;

import com.lanbelor.adapter.util.Hl7PatId;

/** Stand-in for the HL7 v2 side's DTO of a patient: its IDs and demographics, as PID carries them. */
public class PixPatientDto {

	private ArrayList<Hl7PatId> ids = new ArrayList<Hl7PatId>();
	private Object extObj;
	private String familyName;
	private String givenName;
	private String birthDate;
	private String sex;

	public ArrayList<Hl7PatId> getIds(){return ids;};
	public Object getExtObj(){return extObj;};
	public void setExtObj(Object extObj){this.extObj = extObj;};
	public String getFamilyName(){return familyName;};
	public void setFamilyName(String familyName){this.familyName = familyName;};
	public String getGivenName(){return givenName;};
	public void setGivenName(String givenName){this.givenName = givenName;};
	public String getBirthDate(){return birthDate;};
	public void setBirthDate(String birthDate){this.birthDate = birthDate;};
	public String getSex(){return sex;};
	public void setSex(String sex){this.sex = sex;};
}
