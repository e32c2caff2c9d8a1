package com.lanbelor.hl7v3.clients;

import java.util.List;

import com.lanbelor.hl7v3.clients.response.*;
import com.lanbelor.hl7v3.ws.common.*;

/**
 * Stand-in for the HL7 v3 PIX consumer: the identifiers query and the feeds. The provider
 * organization and custodian of a feed are not sent by this stand-in.
 */
public class PixV3Consumer extends V3Client {

	public PixResponse getIdentifiersQuery(II queryId, List<II> domains) throws Exception {
		request.queryId = queryId;
		request.otherIds = domains;
		return call("getIdentifiers", PixResponse.class);
	}

	public V3Response recordAdded(PRPAMT201301UV02Patient patient, II providerOrganization, II custodian,
			UpdateReasonCode reason) throws Exception {
		return feed("recordAdded", patient, reason, null);
	}

	public V3Response recordRevised(PRPAMT201302UV02Patient patient, II providerOrganization, II custodian,
			UpdateReasonCode reason) throws Exception {
		return feed("recordRevised", patient, reason, null);
	}

	public V3Response recordNullified(PRPAMT201305UV02Patient patient, II providerOrganization, II custodian,
			UpdateReasonCode reason) throws Exception {
		return feed("recordNullified", patient, reason, null);
	}

	public V3Response duplicatesResolved(PRPAMT201303UV02Patient patient, II providerOrganization, II custodian,
			List<II> donorIds) throws Exception {
		return feed("duplicatesResolved", patient, null, donorIds);
	}

	public V3Response linkPatients(PRPAMT201303UV02Patient patient, II providerOrganization, II custodian,
			List<II> donorIds) throws Exception {
		return feed("linkPatients", patient, null, donorIds);
	}

	public V3Response undeclareDifferent(PRPAMT201303UV02Patient patient, II providerOrganization, II custodian,
			List<II> otherPatientIds) throws Exception {
		return feed("undeclareDifferent", patient, null, otherPatientIds);
	}

	private V3Response feed(String operation, PRPAMT201301UV02Patient patient, UpdateReasonCode reason, List<II> ids)
			throws Exception {
		request.patient = patient;
		request.reasonCode = reason == null ? null : reason.name();
		if (ids != null) {
			request.otherIds = ids;
		}
		return call(operation, V3Response.class);
	}
}
