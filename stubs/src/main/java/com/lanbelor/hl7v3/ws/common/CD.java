package com.lanbelor.hl7v3.ws.common;

/** Stand-in for the HL7 v3 concept descriptor: code and code system. */
public class CD {

	private String code;
	private String codeSystem;

	public String getCode(){return code;};
	public void setCode(String code){this.code = code;};
	public String getCodeSystem(){return codeSystem;};
	public void setCodeSystem(String codeSystem){this.codeSystem = codeSystem;};
}
