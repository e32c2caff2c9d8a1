package com.lanbelor.hl7v3.clients.response;

import java.util.*;

import com.lanbelor.hl7v3.ws.common.CE;

/** Stand-in for the answer of an HL7 v3 call: its acknowledgement, or what failed on the way. */
public class V3Response {

	private CE acknowledgmentTypeCode;
	private List<AcknowledgementDetail> acknowledgementDetails = new ArrayList<AcknowledgementDetail>();
	private transient String log;
	private transient Throwable throwable;

	/** the call went through and was accepted (AA, CA) */
	public boolean isSuccess() {
		String code = acknowledgmentTypeCode == null ? null : acknowledgmentTypeCode.getCode();
		return throwable == null && ("AA".equals(code) || "CA".equals(code));
	}

	public CE getAcknowledgmentTypeCode(){return acknowledgmentTypeCode;};
	public void setAcknowledgmentTypeCode(CE acknowledgmentTypeCode){this.acknowledgmentTypeCode = acknowledgmentTypeCode;};
	public List<AcknowledgementDetail> getAcknowledgementDetails(){return acknowledgementDetails;};
	public String getLog(){return log;};
	public void setLog(String log){this.log = log;};
	public Throwable getThrowable(){return throwable;};
	public void setThrowable(Throwable throwable){this.throwable = throwable;};
}
