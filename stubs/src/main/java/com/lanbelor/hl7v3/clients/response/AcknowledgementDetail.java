package com.lanbelor.hl7v3.clients.response;

import com.lanbelor.hl7v3.ws.common.CE;

/** Stand-in for one detail of an HL7 v3 acknowledgement: type (E, W, I), code, text, location. */
public class AcknowledgementDetail {

	private String typeCode;
	private CE detailCode;
	private String text;
	private String location;

	public String getTypeCode(){return typeCode;};
	public void setTypeCode(String typeCode){this.typeCode = typeCode;};
	public CE getDetailCode(){return detailCode;};
	public void setDetailCode(CE detailCode){this.detailCode = detailCode;};
	public String getText(){return text;};
	public void setText(String text){this.text = text;};
	public String getLocation(){return location;};
	public void setLocation(String location){this.location = location;};
}
