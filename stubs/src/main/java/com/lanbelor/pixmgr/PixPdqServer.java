/*
 * Keeps an in-memory patient index behind synchronized methods, which HL7 v2 messages and SOAP 1.2
 * v3 requests both read and change. A v2 message is routed by its MSH-9-2 event and a v3 request
 * by its operation into add, update, delete, merge, search or find. The result goes back as an ACK
 * or as a response object. Patients are matched by ID triples of ID, namespace and universal ID.
 */
package com.lanbelor.pixmgr;

import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.net.ssl.*;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.soap.*;

import ca.uhn.hl7v2.*;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.util.*;
import com.lanbelor.hl7v3.clients.*;
import com.lanbelor.hl7v3.clients.response.*;
import com.lanbelor.hl7v3.ws.common.*;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.sun.net.httpserver.*;
import com.tmed.dto.pix.PixPatientDto;

/**
 * Stand-in for the PIX/PDQ manager (a server that can't be had here): an in-memory patient index
 * that the PIX feeds fill and the PDQ, PIX and XCPD queries read, over HL7 v2 (MLLP, HAPI) and
 * the SOAP 1.2 protocol of the HL7 v3 client stand-in (https where a keystore is given).
 * Started with its ports: java com.lanbelor.pixmgr.PixPdqServer V2PORT V3PORT [KEYSTORE PASSWORD]
 */
public class PixPdqServer implements ReceivingApplication<Message> {

	/** one patient of the index: IDs (ID, namespace, universal ID), demographics, time of the last change */
	static class Patient {
		List<String[]> ids = new ArrayList<String[]>();
		String family, given, birth, sex, changed = now();
	}

	private final List<Patient> index = new ArrayList<Patient>();
	private final HL7Service v2Server;
	private final HttpServer v3Server;

	/** with a keystore (file and password) the v3 side serves https, else http */
	public PixPdqServer(int v2Port, int v3Port, String keystore, String password) throws Exception {
		v2Server = Hl7AdapterUtil.CONTEXT.newServer(v2Port, false);
		v2Server.registerApplication("*", "*", this);
		if (keystore == null) {
			v3Server = HttpServer.create(new InetSocketAddress(v3Port), 0);
		} else {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, password.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(v3Port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			v3Server = https;
		}
		v3Server.createContext("/", this::v3);
	}

	public static void main(String[] args) throws Exception {
		new PixPdqServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 3 ? args[2] : null,
				args.length > 3 ? args[3] : null).start();
		System.out.println("PIX/PDQ stand-in: HL7 v2 on port " + args[0] + ", HL7 v3 on port " + args[1]);
	}

	public void start() throws InterruptedException {
		v2Server.startAndWait();
		v3Server.start();
	}

	public void stop() {
		v2Server.stopAndWait();
		v3Server.stop(0);
	}

	static String now(){return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());};

	// ---- the index ----

	static boolean sameId(String[] a, String[] b) {
		return a[0] != null && a[0].equals(b[0]) && sameDomain(a, b);
	}

	static boolean sameDomain(String[] a, String[] b) {
		// Universal IDs decide when both are set, otherwise namespaces decide. For example,
		// {x,A,u} and {x,B,u} share a domain, and {x,A,null} and {x,A,u} share one through
		// namespace A.
		return isSet(a[2]) && isSet(b[2]) ? a[2].equals(b[2]) : a[1] != null && a[1].equals(b[1]);
	}

	static boolean isSet(String s){return s != null && s.length() > 0;};

	synchronized Patient find(List<String[]> ids) {
		return index.stream().filter(p -> p.ids.stream().anyMatch(id -> ids.stream().anyMatch(q -> sameId(id, q))))
				.findFirst().orElse(null);
	}

	/** a new patient, or its new IDs added to the patient known by one of its IDs */
	synchronized void add(Patient p) {
		Patient known = find(p.ids);
		if (known == null) {
			index.add(p);
			return;
		}
		for (String[] id : p.ids) {
			// An ID that any patient already holds is skipped, so add never puts one ID on two
			// patients.
			if (find(List.<String[]>of(id)) == null) {
				known.ids.add(id);
			}
		}
		known.changed = now();
	}

	synchronized boolean update(Patient p) {
		Patient known = find(p.ids);
		if (known != null) {
			known.family = p.family;
			known.given = p.given;
			known.birth = p.birth;
			known.sex = p.sex;
			known.changed = now();
		}
		return known != null;
	}

	synchronized boolean delete(List<String[]> ids) {
		// When nothing matches, find gives null, which the index never holds, so remove gives
		// false.
		return index.remove(find(ids));
	}

	/** moves the donor's IDs named to the surviving patient; a donor left without IDs is gone */
	synchronized boolean merge(List<String[]> survivorIds, List<String[]> donorIds) {
		Patient survivor = find(survivorIds);
		Patient donor = find(donorIds);
		if (survivor == null || donor == null) {
			return false;
		}
		if (survivor != donor) {
			for (String[] id : donorIds) {
				donor.ids.removeIf(d -> sameId(d, id));
				survivor.ids.add(id);
			}
			if (donor.ids.isEmpty()) {
				index.remove(donor);
			}
			survivor.changed = now();
		}
		return true;
	}

	/** patients matching the filter's demographics and IDs, all (and) or any (or), changed from..to where given */
	synchronized List<Patient> search(Patient filter, boolean and, String from, String to) {
		List<Patient> found = new ArrayList<Patient>();
		for (Patient p : index) {
			List<Boolean> tests = new ArrayList<Boolean>();
			if (isSet(filter.family)) tests.add(startsWith(p.family, filter.family));
			if (isSet(filter.given)) tests.add(startsWith(p.given, filter.given));
			if (isSet(filter.birth)) tests.add(filter.birth.equals(p.birth));
			if (isSet(filter.sex)) tests.add(filter.sex.equals(p.sex));
			for (String[] id : filter.ids) {
				tests.add(p.ids.stream().anyMatch(pid -> sameId(pid, id)));
			}
			// With no criteria, and-mode keeps every patient and or-mode keeps none.
			boolean match = and ? !tests.contains(false) : tests.contains(true);
			if (match && (from == null || p.changed.compareTo(from) >= 0)
					&& (to == null || p.changed.substring(0, Math.min(to.length(), 14)).compareTo(to) <= 0)) {
				found.add(p);
			}
		}
		return found;
	}

	static boolean startsWith(String value, String prefix) {
		return value != null && value.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/** the patient's IDs in the domains asked for (all where none is asked for) */
	static List<String[]> idsIn(Patient p, List<String[]> doms) {
		List<String[]> ids = new ArrayList<String[]>();
		for (String[] id : p.ids) {
			if (doms.isEmpty() || doms.stream().anyMatch(d -> sameDomain(id, d))) {
				ids.add(id);
			}
		}
		return ids;
	}

	synchronized boolean knownDomain(String[] dom) {
		return index.stream().anyMatch(p -> p.ids.stream().anyMatch(id -> sameDomain(id, dom)));
	}

	// ---- HL7 v2 ----

	public boolean canProcess(Message msg){return true;};

	public Message processMessage(Message msg, Map<String, Object> meta) throws HL7Exception {
		try {
			Terser t = new Terser(msg);
			String event = t.get("MSH-9-2");
			System.out.println("HL7 v2 " + t.get("MSH-9-1") + "^" + event + " from " + t.get("MSH-3-1") + "|" + t.get("MSH-4-1"));
			if ("Q22".equals(event)) {
				return v2Pdq(t);
			} else if ("Q23".equals(event)) {
				return v2Pix(t);
			}
			Patient p = fromV2(Hl7AdapterUtil.readPatient(t, "/.PID"));
			boolean known = true;
			switch (event) {
			case "A08": case "A31":
				known = update(p);
				break;
			case "A23":
				known = delete(p.ids);
				break;
			case "A40": case "A43":
				List<String[]> donorIds = new ArrayList<String[]>();
				for (int i = 0; i < t.getSegment("/.MRG").getField(1).length; i++) {
					donorIds.add(cx(Hl7AdapterUtil.getCx(t, "/.MRG-1(" + i + ")")));
				}
				known = merge(p.ids, donorIds);
				break;
			default:
				add(p);
			}
			return known ? msg.generateACK() : msg.generateACK(AcknowledgmentCode.AE, new HL7Exception("unknown patient"));
		} catch (Exception e) {
			throw new HL7Exception(e);
		}
	}

	static String[] cx(Hl7PatId id){return new String[] { id.getPatId(), id.getNameSpace(), id.getDomainId() };};

	static Patient fromV2(PixPatientDto dto) {
		Patient p = new Patient();
		for (Hl7PatId id : dto.getIds()) {
			p.ids.add(cx(id));
		}
		p.family = dto.getFamilyName();
		p.given = dto.getGivenName();
		p.birth = dto.getBirthDate();
		p.sex = dto.getSex();
		return p;
	}

	private static List<String[]> v2Domains(Terser t, int field) throws HL7Exception {
		List<String[]> doms = new ArrayList<String[]>();
		for (int i = 0; i < t.getSegment("QPD").getField(field).length; i++) {
			doms.add(cx(Hl7AdapterUtil.getCx(t, "QPD-" + field + "(" + i + ")")));
		}
		return doms;
	}

	private static Terser v2Response(Terser req, String trigger, boolean found) throws Exception {
		Terser t = new Terser(Hl7AdapterUtil.CONTEXT.newMessage("RSP", trigger, Version.V251));
		Hl7AdapterUtil.setHeader(t.getFinder().getRoot().getMessage(), req.get("MSH-5-1"), req.get("MSH-6-1"), req.get("MSH-3-1"), req.get("MSH-4-1"));
		t.set("MSA-1", "AA");
		t.set("MSA-2", req.get("MSH-10"));
		t.set("QAK-1", req.get("QPD-2"));
		t.set("QAK-2", found ? "OK" : "NF");
		return t;
	}

	private Message v2Pdq(Terser req) throws Exception {
		Patient filter = new Patient();
		for (int i = 0; i < req.getSegment("QPD").getField(3).length; i++) {
			String name = req.get("QPD-3(" + i + ")-1");
			String value = req.get("QPD-3(" + i + ")-2");
			if ("@PID.3.1".equals(name)) filter.ids.add(new String[] { value, null, null });
			else if ("@PID.3.4.1".equals(name)) filter.ids.get(filter.ids.size() - 1)[1] = value;
			else if ("@PID.3.4.2".equals(name)) filter.ids.get(filter.ids.size() - 1)[2] = value;
			else if ("@PID.5.1".equals(name)) filter.family = value;
			else if ("@PID.5.2".equals(name)) filter.given = value;
			else if ("@PID.7".equals(name)) filter.birth = value;
			else if ("@PID.8".equals(name)) filter.sex = value;
		}
		List<Patient> found = search(filter, !"OR".equalsIgnoreCase(req.get("QPD-5")), null, null);
		String quantity = req.get("RCP-2-1");
		if (quantity != null && found.size() > Integer.parseInt(quantity)) {
			found = found.subList(0, Integer.parseInt(quantity));
		}
		List<String[]> doms = v2Domains(req, 8);
		Terser rsp = v2Response(req, "K22", !found.isEmpty());
		for (int i = 0; i < found.size(); i++) {
			Patient p = found.get(i);
			PixPatientDto dto = new PixPatientDto();
			for (String[] id : idsIn(p, doms)) {
				dto.getIds().add(new Hl7PatId(id[0], id[1], id[2]));
			}
			dto.setFamilyName(p.family);
			dto.setGivenName(p.given);
			dto.setBirthDate(p.birth);
			dto.setSex(p.sex);
			Hl7AdapterUtil.writePatient(rsp, "/QUERY_RESPONSE(" + i + ")/PID", dto);
		}
		return rsp.getFinder().getRoot().getMessage();
	}

	private Message v2Pix(Terser req) throws Exception {
		Patient p = find(List.<String[]>of(cx(Hl7AdapterUtil.getCx(req, "QPD-3"))));
		Terser rsp = v2Response(req, "K23", p != null);
		if (p != null) {
			List<String[]> ids = idsIn(p, v2Domains(req, 4));
			for (int i = 0; i < ids.size(); i++) {
				Hl7AdapterUtil.setCx(rsp, "/QUERY_RESPONSE/PID-3(" + i + ")", ids.get(i)[0], ids.get(i)[1], ids.get(i)[2]);
			}
		}
		return rsp.getFinder().getRoot().getMessage();
	}

	// ---- HL7 v3 ----

	private void v3(HttpExchange ex) throws IOException {
		try {
			MessageFactory mf = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
			SOAPMessage in = mf.createMessage(null, ex.getRequestBody());
			V3Request r = (V3Request) V3Client.CONTEXT.createUnmarshaller().unmarshal(in.getSOAPBody().extractContentAsDocument());
			boolean wsse = in.getSOAPHeader() != null
					&& in.getSOAPHeader().getElementsByTagNameNS(ServerXUAHandler.WSSE, "Security").getLength() > 0;
			System.out.println("HL7 v3 " + r.operation + " from " + r.senderDevice + "|" + r.senderOrganization + " to "
					+ r.receiverDevice + "|" + r.receiverOrganization + ", entered by " + r.dataEnterer + (wsse ? ", WS-Security" : ""));
			Object rsp = "getIdentifiers".equals(r.operation) ? v3Pix(r)
					: "findCandidates".equals(r.operation) || "crossGatewayPatientDiscovery".equals(r.operation) ? v3Pdq(r) : v3Feed(r);
			SOAPMessage out = mf.createMessage();
			V3Client.CONTEXT.createMarshaller().marshal(new JAXBElement<Object>(new QName(V3Client.NS, "response"),
					(Class<Object>) rsp.getClass(), rsp), out.getSOAPBody());
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			ex.sendResponseHeaders(200, 0);
			out.writeTo(ex.getResponseBody());
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private PdqResponse v3Pdq(V3Request r) {
		PdqResponse rsp = r.operation.startsWith("cross") ? new XcpdResponse() : new PdqResponse();
		Patient filter = fromV3(r.patient);
		// A query with no ID, no demographics and no changedFrom is refused as QE with
		// QueryParameterMissing.
		if (filter.ids.isEmpty() && !isSet(filter.family) && !isSet(filter.given) && !isSet(filter.birth)
				&& !isSet(filter.sex) && r.changedFrom == null) {
			rsp.getTriggerReason().add(code(new CE(), "QueryParameterMissing", REASONS));
			return answer(rsp, "AE", QueryResponse.QE);
		}
		List<Patient> found = search(filter, !"OR".equalsIgnoreCase(r.matchAlgorithm), r.changedFrom, r.changedTo);
		if (rsp instanceof XcpdResponse && found.size() > 1) {
			// a responding gateway answers one patient or none: more cannot be told apart
			rsp.getMitigatedReason().add(code(new CD(), "AnswerNotAvailable", REASONS));
			return answer(rsp, "AE", QueryResponse.QE);
		}
		if (r.quantity != null && found.size() > r.quantity) {
			found = found.subList(0, r.quantity);
		}
		for (Patient p : found) {
			rsp.getPatients().add(toV3(p, ids(r.otherIds)));
		}
		return answer(rsp, "AA", found.isEmpty() ? QueryResponse.NF : QueryResponse.OK);
	}

	private PixResponse v3Pix(V3Request r) {
		PixResponse rsp = new PixResponse();
		String[] q = id(r.queryId);
		if (!knownDomain(q)) {
			rsp.getAcknowledgementDetails().add(detail("204", "unknown domain of " + r.queryId));
			return answer(rsp, "AE", QueryResponse.AE);
		}
		Patient p = find(List.<String[]>of(q));
		// The first ID returned goes into patientIds and the rest go into otherIds.
		for (String[] id : p == null ? List.<String[]>of() : idsIn(p, ids(r.otherIds))) {
			(rsp.getPatientIds().isEmpty() ? rsp.getPatientIds() : rsp.getOtherIds()).add(ii(id));
		}
		return answer(rsp, "AA", p == null ? QueryResponse.NF : QueryResponse.OK);
	}

	private V3Response v3Feed(V3Request r) {
		Patient p = fromV3(r.patient);
		List<String[]> others = ids(r.otherIds);
		boolean known = true;
		switch (r.operation) {
		case "recordAdded":
			add(p);
			break;
		case "recordRevised":
			known = update(p);
			break;
		case "recordNullified":
			known = delete(p.ids);
			break;
		case "undeclareDifferent":
			// This only checks that both patients are known; the index is not changed.
			known = find(p.ids) != null && find(others) != null;
			break;
		// Any other operation is treated as a merge of the other IDs into the patient.
		default:
			known = merge(p.ids, others);
		}
		V3Response rsp = new V3Response();
		rsp.setAcknowledgmentTypeCode(code(new CE(), known ? "CA" : "CE", null));
		if (!known) {
			rsp.getAcknowledgementDetails().add(detail("204", "unknown patient"));
		}
		return rsp;
	}

	private static final String REASONS = "1.3.6.1.4.1.19376.1.2.27.1";

	static <T extends V3QueryResponse> T answer(T rsp, String ack, QueryResponse qr) {
		rsp.setAcknowledgmentTypeCode(code(new CE(), ack, null));
		rsp.setQueryResponseCode(code(new CE(), qr.name(), null));
		return rsp;
	}

	static <T extends CD> T code(T c, String code, String codeSystem) {
		c.setCode(code);
		c.setCodeSystem(codeSystem);
		return c;
	}

	static AcknowledgementDetail detail(String code, String text) {
		AcknowledgementDetail d = new AcknowledgementDetail();
		d.setTypeCode("E");
		d.setDetailCode(code(new CE(), code, null));
		d.setText(text);
		d.setLocation("/request/patient");
		return d;
	}

	static String[] id(II ii){return new String[] { ii.getExtension(), ii.getAssigningAuthorityName(), ii.getRoot() };};

	static II ii(String[] id) {
		II ii = new II();
		ii.setExtension(id[0]);
		ii.setAssigningAuthorityName(id[1]);
		ii.setRoot(id[2]);
		return ii;
	}

	static List<String[]> ids(List<II> iis) {
		List<String[]> ids = new ArrayList<String[]>();
		for (II ii : iis) {
			ids.add(id(ii));
		}
		return ids;
	}

	static Patient fromV3(PRPAMT201301UV02Patient v3) {
		Patient p = new Patient();
		if (v3 != null) {
			p.ids = ids(v3.getId());
			p.ids.addAll(ids(v3.getOtherIds()));
			p.family = v3.getFamilyName();
			p.given = v3.getGivenName();
			p.birth = v3.getBirthTime();
			CE g = v3.getAdministrativeGender();
			// The v3 code UN is kept as U in the index, and toV3 turns U back into UN.
			p.sex = g == null ? null : "UN".equals(g.getCode()) ? "U" : g.getCode();
		}
		return p;
	}

	static PRPAMT201301UV02Patient toV3(Patient p, List<String[]> doms) {
		PRPAMT201301UV02Patient v3 = new PRPAMT201301UV02Patient();
		for (String[] id : idsIn(p, doms)) {
			(v3.getId().isEmpty() ? v3.getId() : v3.getOtherIds()).add(ii(id));
		}
		v3.setFamilyName(p.family);
		v3.setGivenName(p.given);
		v3.setBirthTime(p.birth);
		v3.setAdministrativeGender(p.sex == null ? null : code(new CE(), "U".equals(p.sex) ? "UN" : p.sex, null));
		return v3;
	}
}
