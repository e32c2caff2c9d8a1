package com.lanbelor.hl7v3.clients;

import java.util.List;

import com.lanbelor.hl7v3.clients.response.PdqResponse;
import com.lanbelor.hl7v3.ws.common.*;

/** Stand-in for the HL7 v3 PDQ consumer: a find candidates query. */
public class PdqV3Consumer extends V3Client {

	/** the patient whose demographics and IDs the candidates match */
	public void setQueryPatient(PRPAMT201301UV02Patient filter){request.patient = filter;};
	/** only records changed between the two times (yyyyMMdd[HHmmss]) */
	public void setChangedBetween(String from, String to){request.changedFrom = from; request.changedTo = to;};
	public void setOtherIDsScopingOrganization(List<II> domains){request.otherIds = domains;};
	public void setQuantity(int quantity){request.quantity = quantity;};
	public void setMatchAlgorithm(String matchAlgorithm){request.matchAlgorithm = matchAlgorithm;};

	public PdqResponse findCandidatesQuery() throws Exception {
		return call("findCandidates", PdqResponse.class);
	}
}
