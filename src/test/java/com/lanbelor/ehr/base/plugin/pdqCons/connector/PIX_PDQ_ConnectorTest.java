/*
 * Integration tests of PIX_PDQ_Connector against an in-process PixPdqServer, started once for the
 * class on two free ports, one for HL7 v2 and one for v3. All tests share that server, the
 * transaction and the validator. Each test uses its own IDs and family names, which keeps its
 * feeds apart from the queries of other tests. Helpers wrap feed, PDQ, PIX and XCPD calls with
 * fixed sender values. fails checks that a call throws an EhrException and returns it so its code
 * and message can be checked. Two tests start their own server or change logging and system
 * properties.
 */
package com.lanbelor.ehr.base.plugin.pdqCons.connector;

import static com.lanbelor.ehr.base.plugin.pdqCons.connector.ConnectorExample.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.*;
import org.w3c.dom.Element;

import com.lanbelor.adapter.util.*;
import com.lanbelor.configuration.hl7.dataobjects.*;
import com.lanbelor.ehr.base.plugin.pdqCons.mapper.EhrPatValidator;
import com.lanbelor.ehr.shared.exception.*;
import com.lanbelor.pixmgr.PixPdqServer;
import com.tmed.archive.log.transaction.Transaction;
import com.tmed.cldtoehr.pat.*;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

public class PIX_PDQ_ConnectorTest {

	/**
	 * The domains are the example's LOCAL and MPI, so returned IDs of these domains are flagged
	 * local or affinity.
	 */
	static final EhrPatValidator VAL = new EhrPatValidator(LOCAL.getAuthUniversalID(), MPI.getAuthUniversalID());
	static final Transaction T = new Transaction("test");
	static final HL7Device DEV = new HL7Device("TEST", false, null, null, null, null);
	static PixPdqServer server;
	static SpiritHL7ConnectionCfg v2, v3;

	@BeforeClass
	public static void start() throws Exception {
		// freePort closes its socket before the server binds, so a port is only very likely still
		// free.
		int v2Port = freePort(), v3Port = freePort();
		server = new PixPdqServer(v2Port, v3Port, null, null);
		server.start();
		v2 = cfg(false, "localhost", v2Port, false, DEV);
		// The v3 endpoint is a URL holding the port, so the separate port argument is 0.
		v3 = cfg(true, "http://localhost:" + v3Port + "/", 0, false, DEV);
	}

	@AfterClass
	public static void stop(){server.stop();};

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static SpiritHL7ConnectionCfg cfg(boolean isV3, String host, int port, boolean encrypted, HL7Device dev) {
		return new SpiritHL7ConnectionCfg("DEST" + port, isV3, dev, new HL7NetworkConnection(host, port, encrypted, null), "PIXMGR", "MPI");
	}

	static void feed(int type, SpiritHL7ConnectionCfg cfg, EhrPatientClientDto pat, String reason) throws Exception {
		// Every feed goes with HL7 version 2.5, no extra connection list and a null user.
		PIX_PDQ_Connector.sendPIXFeedMsg(type, pat, cfg, null, "EHR", "HOSP", "2.5", null, reason, T, null, true);
	}

	static EhrPatientClientDto pat(String id, String family) {
		// The MPI ID is derived from the local one: "b1" gives "M-b1", which v2Pix checks.
		return patient(id, "M-" + id, family, "Ann", "F");
	}

	static QRsp pdq(SpiritHL7ConnectionCfg cfg, String family, Element[] assertion) throws Exception {
		// The query patient carries only a family name, so matching is by name alone.
		return PIX_PDQ_Connector.queryPDS(cfg, patient(null, null, family, null, null), DOMS, "EHR", "HOSP", 10, "Q22", "PDQ", "IHE", "AND", VAL, T,
				assertion, true, false, null, null, () -> "tester");
	}

	static HashMap<String, ArrayList<EhrPIDClientDto>> pix(SpiritHL7ConnectionCfg cfg, PixQID qid) throws Exception {
		return PIX_PDQ_Connector.queryPIX(qid, cfg, "EHR", "HOSP", "Q23", "PIX", "IHE", DOMS, VAL, null, T, null);
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Any other exception propagates, and a normal return fails the test with an AssertionError.
	 */
	static EhrException fails(Call call) throws Exception {
		try {
			call.run();
		} catch (EhrException e) {
			return e;
		}
		throw new AssertionError("no EhrException");
	}

	@Test
	public void v2FeedAndPdq() throws Exception {
		feed(1, v2, pat("a1", "Alpha"), null);
		// The query "alp" is expected to find both Alpha patients, so the server matches a
		// lower-case prefix of the family name.
		feed(28, v2, pat("a2", "Alpha"), null);
		EhrPatientClientDto[] found = pdq(v2, "alp", null).getPatients();
		assertEquals(2, found.length);
		// The results are expected in feed order, with the first local-domain PID as the local PI
		// PID.
		assertEquals("a1", found[0].getLocalPIPID().getPatientID());
		assertEquals(0, pdq(v2, "Nobody", null).getPatients().length);
	}

	@Test
	public void v2Pix() throws Exception {
		feed(4, v2, pat("b1", "Bravo"), null);
		// PIX answers are keyed by domain universal ID; the MPI entry comes back flagged affinity.
		EhrPIDClientDto mpiId = pix(v2, pixQID("b1")).get(MPI.getAuthUniversalID()).get(0);
		assertEquals("M-b1", mpiId.getPatientID());
		assertEquals(EhrPIDClientDto.PID_TYPE_AFFINITY, mpiId.getPidType());
		// Over v2, an unknown ID yields an empty map.
		assertTrue(pix(v2, pixQID("unknown")).isEmpty());
	}

	@Test
	public void v2MergeAndRejectedFeeds() throws Exception {
		feed(1, v2, pat("c1", "Charlie"), null);
		feed(1, v2, pat("c2", "Charlie"), null);
		EhrPatientClientDto survivor = pat("c1", "Charlie");
		survivor.setExtObj(pat("c2", "Charlie"));
		// The donor patient travels in the survivor's ext object.
		feed(40, v2, survivor, null);
		// After the merge, the PIX query on the donor ID returns two local-domain IDs.
		assertEquals(2, pix(v2, pixQID("c2")).get(LOCAL.getAuthUniversalID()).size());
		// Over v2, type 8 on a patient that was never fed fails with code ADTSRC.
		assertEquals(EhrExceptionCode.ADTSRC, fails(() -> feed(8, v2, pat("c9", "Unknown"), null)).getCode());
		// A port that was just released and is not bound, so sending to it fails.
		SpiritHL7ConnectionCfg dead = cfg(false, "localhost", freePort(), false, DEV);
		EhrException e = fails(() -> PIX_PDQ_Connector.sendPIXFeedMsg(1, pat("c3", "Charlie"), v2,
				new SpiritHL7ConnectionCfg[] { dead, v2 }, "EHR", "HOSP", "2.5", null, null, T, null, false));
		// With the list [dead, v2], the error names only the connection that failed, not the one
		// that worked.
		assertTrue(e.getMessage().contains(dead.getConnCfgName()) && !e.getMessage().contains(v2.getConnCfgName()));
		assertEquals(2, pdq(v2, "Charlie", null).getPatients().length);
	}

	@Test
	public void v3FeedAndPdq() throws Exception {
		feed(1, v3, pat("d1", "Delta"), "NEW");
		EhrPatientClientDto[] found = pdq(v3, "Delta", null).getPatients();
		// Over v3, a fed patient comes back with both its PIDs.
		assertEquals(2, found[0].getPid().size());
		// A query limited to records changed in a past date window finds none of the patients fed
		// just now.
		assertEquals(0, PIX_PDQ_Connector.queryPDS(v3, pat(null, "Delta"), DOMS, "EHR", "HOSP", 0, null, null, null, "AND",
				VAL, T, null, false, true, "2000", "2001", null).getPatients().length);
		QRsp failed = pdq(v3, null, null);
		// A query without a family name does not throw; the QRsp carries the error, and its reason
		// code is checked.
		assertEquals("QueryParameterMissing", failed.getQueryError().getQueryErrorCode().getCode());
	}

	@Test
	public void v3Pix() throws Exception {
		feed(5, v3, pat("e1", "Echo"), null);
		assertEquals("M-e1", pix(v3, pixQID("e1")).get(MPI.getAuthUniversalID()).get(0).getPatientID());
		HashMap<String, ArrayList<EhrPIDClientDto>> nf = pix(v3, pixQID("e-unknown"));
		// Unlike v2, an unknown ID over v3 returns a map holding only the queried local ID.
		assertEquals("e-unknown", nf.get(LOCAL.getAuthUniversalID()).get(0).getPatientID());
		assertEquals(1, nf.size());
		// An ID of a domain the server does not know yields an empty map.
		assertTrue(pix(v3, new PixQID(new Hl7PatId("x", "OTHER", "9.9.9"))).isEmpty());
	}

	@Test
	public void v3FeedErrorsAndReasonForType40() throws Exception {
		EhrException e = fails(() -> feed(31, v3, pat("f9", "Unknown"), "CORRECTION"));
		// Over v3, a failed feed throws with ADTSRC_FEED, where v2 gives ADTSRC, and the message
		// carries the server's text.
		assertEquals(EhrExceptionCode.ADTSRC_FEED, e.getCode());
		assertTrue(e.getMessage().contains("unknown patient"));
		feed(1, v3, pat("f1", "Foxtrot"), null);
		feed(1, v3, pat("f2", "Foxtrot"), null);
		EhrPatientClientDto survivor = pat("f1", "Foxtrot");
		survivor.setExtObj(pat("f2", "Foxtrot"));
		feed(40, v3, survivor, "UNDEC_DIFF");
		// With reason UNDEC_DIFF, f1 keeps one local ID; with XPID below, the merge links both,
		// giving two.
		assertEquals(1, pix(v3, pixQID("f1")).get(LOCAL.getAuthUniversalID()).size());
		feed(40, v3, survivor, "XPID");
		assertEquals(2, pix(v3, pixQID("f1")).get(LOCAL.getAuthUniversalID()).size());
	}

	@Test
	public void xcpd() throws Exception {
		feed(1, v3, pat("g1", "Golf"), null);
		assertEquals(1, xcpd(v3, "Golf").getPatients().length);
		// XCPD requires a v3 connection; with a v2 one it fails with a message naming that.
		assertTrue(fails(() -> xcpd(v2, "Golf")).getMessage().contains("USED_HL7_CONN_NOT_V3"));
		feed(1, v3, pat("g2", "Golf"), null);
		// With two patients matching, XCPD returns the error AnswerNotAvailable instead of a list.
		assertEquals("AnswerNotAvailable", xcpd(v3, "Golf").getQueryError().getQueryErrorCode().getCode());
	}

	static QRsp xcpd(SpiritHL7ConnectionCfg cfg, String family) throws Exception {
		return PIX_PDQ_Connector.queryXCPD(cfg, patient(null, null, family, null, null), DOMS, "EHR", "HOSP", 10, null, null, null, "AND", VAL, T,
				null, true, "MPI", MPI.getAuthUniversalID(), null);
	}

	@Test
	public void v3HeaderAuditAndMessageLog() throws Exception {
		StringBuilder logged = new StringBuilder();
		// At FINE level, a handler on "com" collects the connector's log messages; the handler is
		// not removed after this test.
		Logger.getLogger("com.tmed.archive").setLevel(Level.FINE);
		System.setProperty("archivelog.stl", "true");
		Logger.getLogger("com").addHandler(new Handler() {
			public void publish(LogRecord r){logged.append(r.getMessage());};
			public void flush(){};
			public void close(){};
		});
		Element assertion = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Assertion");
		try (DatagramSocket audit = new DatagramSocket(0)) {
			// Audit records are expected as UDP datagrams on the port set in audit.port. The
			// 5-second timeout makes the test fail rather than hang when none arrives.
			audit.setSoTimeout(5000);
			System.setProperty("audit.port", String.valueOf(audit.getLocalPort()));
			HL7Device dev = new HL7Device("AUDITED", true, null, null, null, null);
			// The v3 URL already holds the port, hence 0. The audit record is expected to carry
			// the device name.
			pdq(cfg(true, v3.getHl7Conn().getHL7HostnameTranslated(), 0, false, dev), "Hotel", new Element[] { assertion });
			DatagramPacket record = new DatagramPacket(new byte[2048], 2048);
			audit.receive(record);
			assertTrue(new String(record.getData(), 0, record.getLength()).contains("AUDITED - - - operation=findCandidates"));
		}
		// The log must show, in this order, the outbound message with a Security header holding
		// the assertion, then the inbound message.
		assertTrue(logged.toString().matches("(?s).*Outbound Message >> .*Security.*Assertion.*Outbound Message:.*Inbound Message << .*Inbound Message:.*"));
	}

	@Test
	public void v3OverHttps() throws Exception {
		File ks = new File(Files.createTempDirectory("ks").toFile(), "server.p12");
		// keytool creates a key store with an RSA key pair for localhost; waitFor makes sure the
		// file exists before the server reads it.
		new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass", "secret", "-alias", "s",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor();
		int port = freePort();
		PixPdqServer https = new PixPdqServer(freePort(), port, ks.getPath(), "secret");
		https.start();
		try {
			byte[] store = Files.readAllBytes(ks.toPath());
			// The same store serves as both the key store and the trust store of the client
			// device.
			HL7Device dev = new HL7Device("TLS", false, store, "secret", store, "secret");
			assertNull(pdq(cfg(true, "https://localhost:" + port + "/", 0, true, dev), "India", null).getQueryError());
			HL7Device bad = new HL7Device("NOTLS", false, new byte[1], "x", new byte[1], "x");
			// Against the plain http endpoint, a device with an unusable one-byte store still gets
			// an answer with no query error.
			assertNull(pdq(cfg(true, v3.getHl7Conn().getHL7HostnameTranslated(), 0, true, bad), "India", null).getQueryError());
		} finally {
			https.stop();
		}
	}
}
