/*
 * A reason code together with its code system; QueryError.toString prints only the code.
 */
package com.lanbelor.ehr.base.common.patient;

/** The reason code of a query error. */
public class QueryErrorCode {

	private String code;
	private String codeSystem;

	public String getCode(){return code;};
	public void setCode(String code){this.code = code;};
	public String getCodeSystem(){return codeSystem;};
	public void setCodeSystem(String codeSystem){this.codeSystem = codeSystem;};
}
