/*
 * Holds the error part of an HL7 v3 query response as plain get/set fields. toString joins the
 * acknowledgement type code, the response code and the reason code, and gives an empty last part
 * when there is no reason code.
 */
package com.lanbelor.ehr.base.common.patient;

import java.util.List;

/** The error of an HL7 v3 query that the caller reads from the query response. */
public class QueryError {

	private String classCode;
	private String moodCode;
	private String ackTypeCode;
	/**
	 * Stays null until a caller sets it; no empty list is created here.
	 */
	private List<AcknowledgementDetail> acknowledgementDetail;
	private String queryResponseCode;
	private QueryErrorCode queryErrorCode;

	public String getClassCode(){return classCode;};
	public void setClassCode(String classCode){this.classCode = classCode;};
	public String getMoodCode(){return moodCode;};
	public void setMoodCode(String moodCode){this.moodCode = moodCode;};
	public String getAckTypeCode(){return ackTypeCode;};
	public void setAckTypeCode(String ackTypeCode){this.ackTypeCode = ackTypeCode;};
	public List<AcknowledgementDetail> getAcknowledgementDetail(){return acknowledgementDetail;};
	public void setAcknowledgementDetail(List<AcknowledgementDetail> acknowledgementDetail){this.acknowledgementDetail = acknowledgementDetail;};
	public String getQueryResponseCode(){return queryResponseCode;};
	public void setQueryResponseCode(String queryResponseCode){this.queryResponseCode = queryResponseCode;};
	public QueryErrorCode getQueryErrorCode(){return queryErrorCode;};
	public void setQueryErrorCode(QueryErrorCode queryErrorCode){this.queryErrorCode = queryErrorCode;};

	/**
	 * The parts are joined with single spaces, and a null ackTypeCode or queryResponseCode prints
	 * as the text "null": an error with only ackTypeCode "AE" set gives "AE null ".
	 */
	public String toString(){return ackTypeCode + " " + queryResponseCode + " " + (queryErrorCode == null ? "" : queryErrorCode.getCode());};
}
