package com.tmed.hl7.util;

import java.util.*;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.util.*;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.configuration.hl7.dataobjects.*;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.pix.*;

/** Stand-in for the HL7 library's PDQ client: QBP^Q22 / RSP^K22 over MLLP with HAPI. */
public class PdqClient {

	/** an MLLP connection to the configured host and port; lazy connects on the first send */
	public static Connection getConnection(HL7Device device, HL7NetworkConnection conn, ArchiveLogMessage log,
			boolean lazy) throws Exception {
		log.addFine("PdqClient.getConnection: " + device.getHL7DeviceName() + " -> " + conn);
		return lazy ? Hl7AdapterUtil.CONTEXT.newLazyClient(conn.getHL7HostnameTranslated(), conn.getHL7Port(), conn.isHL7Encrypted())
				: Hl7AdapterUtil.CONTEXT.newClient(conn.getHL7HostnameTranslated(), conn.getHL7Port(), conn.isHL7Encrypted());
	}

	/** demographics and IDs of the filter as QPD-3 parameters, the return domains in QPD-8, the algorithm (AND, OR) in QPD-5 */
	public static HL7QueryResult query(Connection c, String sndAppl, String sndFac, PixPatientDto filter,
			IdentityDomainDto[] retDoms, int maxResults, String algorithm, String qnameId, String qnameTxt,
			String qnameCodeSys, String recAppl, String recFac, HL7AuditParameter audit) throws Exception {
		Message qbp = Hl7AdapterUtil.newQuery("Q22", sndAppl, sndFac, recAppl, recFac, qnameId, qnameTxt, qnameCodeSys);
		Terser t = new Terser(qbp);
		List<String[]> params = new ArrayList<String[]>();
		for (Hl7PatId id : filter.getIds()) {
			params.add(new String[] { "@PID.3.1", id.getPatId() });
			params.add(new String[] { "@PID.3.4.1", id.getNameSpace() });
			params.add(new String[] { "@PID.3.4.2", id.getDomainId() });
		}
		params.add(new String[] { "@PID.5.1", filter.getFamilyName() });
		params.add(new String[] { "@PID.5.2", filter.getGivenName() });
		params.add(new String[] { "@PID.7", filter.getBirthDate() });
		params.add(new String[] { "@PID.8", filter.getSex() });
		int n = 0;
		for (String[] p : params) {
			if (p[1] != null && p[1].length() > 0) {
				t.set("QPD-3(" + n + ")-1", p[0]);
				t.set("QPD-3(" + n++ + ")-2", p[1]);
			}
		}
		t.set("QPD-5", algorithm);
		for (int i = 0; retDoms != null && i < retDoms.length; i++) {
			Hl7AdapterUtil.setCx(t, "QPD-8(" + i + ")", null, retDoms[i].getNameSpace(), retDoms[i].getUniversalId());
		}
		if (maxResults > 0) {
			t.set("RCP-2-1", String.valueOf(maxResults));
			t.set("RCP-2-2", "RD");
		}
		ArchiveLogMessage log = new ArchiveLogMessage("PdqClient");
		boolean success = false;
		try {
			Terser rsp = new Terser(Hl7AdapterUtil.send(c, qbp, log));
			int count = rsp.getFinder().getRoot().getAll("QUERY_RESPONSE").length;
			PixPatientDto[] pats = new PixPatientDto[count];
			for (int i = 0; i < count; i++) {
				pats[i] = Hl7AdapterUtil.readPatient(rsp, "/QUERY_RESPONSE(" + i + ")/PID");
			}
			success = true;
			return new HL7QueryResult(pats);
		} finally {
			if (audit != null) {
				AuditRepositoryClientConfiguration.getInstance().send(audit.getAuditSourceID(), audit.getSendingFacility(),
						"PDQ " + audit.getSendingApplication() + " -> " + audit.getReceivingApplication() + "|"
								+ audit.getReceivingFacility(), audit.getSendingUsername(), success);
			}
		}
	}
}
