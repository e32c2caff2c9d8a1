/*
 * Runs a fixed sequence against a PIX/PDQ manager. It feeds patients over HL7 v2 and queries them
 * by PDQ and PIX, then feeds one over v3 and queries it by PDQ, PIX and XCPD, printing each
 * result. Both connections share one device and one transaction. The validator's two domains are
 * the same constants used to build every patient, so returned IDs of these domains are flagged
 * local or affinity.
 */
package com.lanbelor.ehr.base.plugin.pdqCons.connector;

import com.lanbelor.adapter.util.*;
import com.lanbelor.configuration.hl7.dataobjects.*;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.pdqCons.mapper.EhrPatValidator;
import com.tmed.archive.log.transaction.Transaction;
import com.tmed.cldtoehr.pat.*;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/** Example: feeds patients to a PIX/PDQ manager and queries it, over HL7 v2 and v3. Arguments: HOST V2PORT V3PORT */
public class ConnectorExample {

	/**
	 * Each domain is a namespace ID plus a universal ID; DOMS lists both as the domains the
	 * queries ask for.
	 */
	static final EhrDomainClientDto LOCAL = new EhrDomainClientDto("EHR", "1.2.40.0.34.99.1");
	static final EhrDomainClientDto MPI = new EhrDomainClientDto("MPI", "1.2.40.0.34.99.9");
	static final EhrDomainClientDto[] DOMS = { LOCAL, MPI };

	public static void main(String[] args) throws Exception {
		HL7Device dev = new HL7Device("EHR-DEVICE", false, null, null, null, null);
		// The v2 connection takes host and port as they are, while the v3 one puts them into an
		// http URL and passes port 0.
		SpiritHL7ConnectionCfg v2 = new SpiritHL7ConnectionCfg("PIX-V2", false, dev,
				new HL7NetworkConnection(args[0], Integer.parseInt(args[1]), false, null), "PIXMGR", "MPI");
		SpiritHL7ConnectionCfg v3 = new SpiritHL7ConnectionCfg("PIX-V3", true, dev,
				new HL7NetworkConnection("http://" + args[0] + ":" + args[2] + "/", 0, false, null), "PIXMGR", "MPI");
		EhrPatValidator validator = new EhrPatValidator(LOCAL.getAuthUniversalID(), MPI.getAuthUniversalID());
		// EhrBaseUser has one method, so a lambda can supply the user audit name.
		EhrBaseUser user = () -> "example-user";
		Transaction t = new Transaction("example");

		// The v2 feeds pass HL7 version 2.5 and no reason code; the v3 feed below passes no
		// version but a reason code.
		PIX_PDQ_Connector.sendPIXFeedMsg(1, patient("4711", "M-1", "Muster", "Max", "M"), v2, null, "EHR", "HOSPITAL",
				"2.5", user, null, t, null, false);
		PIX_PDQ_Connector.sendPIXFeedMsg(4, patient("4712", "M-2", "Muster", "Erika", "F"), v2, null, "EHR", "HOSPITAL",
				"2.5", user, null, t, null, false);
		// The filter has a family name but no PIDs, because patient adds PIDs only when a local ID
		// is given.
		print("v2 PDQ", PIX_PDQ_Connector.queryPDS(v2, patient(null, null, "Muster", null, null), DOMS, "EHR", "HOSPITAL",
				10, "IHE PDQ Query", "Find Candidates", "IHE", "AND", validator, t, null, false, false, null, null, user));
		System.out.println("v2 PIX: " + PIX_PDQ_Connector.queryPIX(pixQID("4711"), v2, "EHR", "HOSPITAL", "IHE PIX Query",
				"Get Corresponding Identifiers", "IHE", DOMS, validator, null, t, user));

		PIX_PDQ_Connector.sendPIXFeedMsg(1, patient("4713", "M-3", "Gruber", "Anna", "F"), v3, null, "EHR", "HOSPITAL",
				null, user, "NEW", t, null, true);
		print("v3 PDQ", PIX_PDQ_Connector.queryPDS(v3, patient(null, null, "Gruber", null, null), DOMS, "EHR", "HOSPITAL",
				10, null, null, null, "AND", validator, t, null, true, false, null, null, user));
		System.out.println("v3 PIX: " + PIX_PDQ_Connector.queryPIX(pixQID("4713"), v3, "EHR", "HOSPITAL", null, null, null,
				DOMS, validator, null, t, user));
		print("XCPD", PIX_PDQ_Connector.queryXCPD(v3, patient(null, null, "Gruber", "Anna", null), DOMS, "EHR", "HOSPITAL",
				10, null, null, null, "AND", validator, t, null, true, "MPI", MPI.getAuthUniversalID(), user));
	}

	static EhrPatientClientDto patient(String localId, String mpiId, String family, String given, String sex) {
		EhrPatientClientDto pat = new EhrPatientClientDto();
		if (localId != null) {
			pat.getPid().add(new EhrPIDClientDto(localId, LOCAL));
			pat.getPid().add(new EhrPIDClientDto(mpiId, MPI));
			// The local-domain PID is added first, so it becomes the local PI PID.
			pat.setLocalPIPID(pat.getPid().get(0));
		}
		pat.setFamilyName(family);
		pat.setGivenName(given);
		pat.setSex(sex);
		return pat;
	}

	static PixQID pixQID(String localId) {
		return new PixQID(new Hl7PatId(localId, LOCAL.getAuthNamespaceID(), LOCAL.getAuthUniversalID()));
	}

	/**
	 * The query error is printed, through QueryError.toString, only when the response carries one.
	 */
	static void print(String what, QRsp rsp) {
		System.out.println(what + ": " + java.util.Arrays.toString(rsp.getPatients())
				+ (rsp.getQueryError() == null ? "" : ", error " + rsp.getQueryError()));
	}
}
