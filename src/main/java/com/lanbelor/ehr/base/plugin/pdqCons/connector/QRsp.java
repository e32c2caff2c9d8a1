package com.lanbelor.ehr.base.plugin.pdqCons.connector;

import com.lanbelor.ehr.base.common.patient.QueryError;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;

/** The answer of a PDQ or XCPD query: the patients found and, where the answer says so, a query error. */
public class QRsp {

	private EhrPatientClientDto[] patients;
	private QueryError queryError;

	public EhrPatientClientDto[] getPatients(){return patients;};
	public void setPatients(EhrPatientClientDto[] patients){this.patients = patients;};
	public QueryError getQueryError(){return queryError;};
	public void setQueryError(QueryError queryError){this.queryError = queryError;};
}
