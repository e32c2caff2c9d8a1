package com.tmed.cldtoehr.pat;

import java.util.ArrayList;

/** Stand-in for the client DTO of a patient: its PIDs and demographics. */
public class EhrPatientClientDto {

	private ArrayList<EhrPIDClientDto> pid = new ArrayList<EhrPIDClientDto>();
	private EhrPIDClientDto localPIPID;
	private Object extObj;
	private String familyName;
	private String givenName;
	private String birthDate;
	private String sex;

	public ArrayList<EhrPIDClientDto> getPid(){return pid;};
	public EhrPIDClientDto getLocalPIPID(){return localPIPID;};
	public void setLocalPIPID(EhrPIDClientDto localPIPID){this.localPIPID = localPIPID;};
	public Object getExtObj(){return extObj;};
	public void setExtObj(Object extObj){this.extObj = extObj;};
	public String getFamilyName(){return familyName;};
	public void setFamilyName(String familyName){this.familyName = familyName;};
	public String getGivenName(){return givenName;};
	public void setGivenName(String givenName){this.givenName = givenName;};
	/** birth date as yyyyMMdd */
	public String getBirthDate(){return birthDate;};
	public void setBirthDate(String birthDate){this.birthDate = birthDate;};
	/** sex as HL7 v2 administrative sex (M, F, O, U) */
	public String getSex(){return sex;};
	public void setSex(String sex){this.sex = sex;};
	public String toString(){return familyName + ", " + givenName + " " + birthDate + " " + sex + " " + pid;};
}
