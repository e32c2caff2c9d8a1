package com.lanbelor.ehr.base.common.patient;

/** One detail of an HL7 v3 acknowledgement: type (E, W, I), code, text and location. */
public class AcknowledgementDetail {

	private String typeCode;
	private String code;
	private String text;
	private String location;

	public String getTypeCode(){return typeCode;};
	public void setTypeCode(String typeCode){this.typeCode = typeCode;};
	public String getCode(){return code;};
	public void setCode(String code){this.code = code;};
	public String getText(){return text;};
	public void setText(String text){this.text = text;};
	public String getLocation(){return location;};
	public void setLocation(String location){this.location = location;};
}
