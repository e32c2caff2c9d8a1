package com.lanbelor.adapter.util;

import java.util.*;

import ca.uhn.hl7v2.*;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.*;
import ca.uhn.hl7v2.parser.CanonicalModelClassFactory;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.util.idgenerator.InMemoryIDGenerator;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.dto.pix.*;
import com.tmed.hl7.util.PdqClient;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * Stand-in for the HL7 adapter library: a PIX query (QBP^Q23 / RSP^K23) over MLLP with HAPI, and
 * the HL7 v2 helpers that the other stand-ins share.
 */
public class Hl7AdapterUtil {

	/** HL7 v2.5.1 structures for every version, no validation */
	public static final HapiContext CONTEXT = new DefaultHapiContext();
	static {
		CONTEXT.setModelClassFactory(new CanonicalModelClassFactory("2.5.1"));
		CONTEXT.setValidationContext(ValidationContextFactory.noValidation());
		CONTEXT.getParserConfiguration().setIdGenerator(new InMemoryIDGenerator());
	}

	private final ArchiveLogMessage log;

	public Hl7AdapterUtil(ArchiveLogMessage log){this.log = log;};

	public HashMap<String, ArrayList<Hl7PatId>> queryPix(PixQID pixQId, SpiritHL7ConnectionCfg cfg, String sndAppl,
			String sndFac, String mqnIdentifier, String mqnText, String mqnCodSys, IdentityDomainDto[] retDoms) throws Exception {
		TransactionTimer tt = log.getTransactionTimer() == null ? null : log.getTransactionTimer().addChild("Hl7AdapterUtil.queryPix");
		Message qbp = newQuery("Q23", sndAppl, sndFac, cfg.getAppNameTranslated(), cfg.getRecFacTranslated(),
				mqnIdentifier, mqnText, mqnCodSys);
		Terser t = new Terser(qbp);
		Hl7PatId pid = pixQId.getPid();
		setCx(t, "QPD-3", pid.getPatId(), pid.getNameSpace(), pid.getDomainId());
		for (int i = 0; retDoms != null && i < retDoms.length; i++) {
			setCx(t, "QPD-4(" + i + ")", null, retDoms[i].getNameSpace(), retDoms[i].getUniversalId());
		}
		HashMap<String, ArrayList<Hl7PatId>> result = new HashMap<String, ArrayList<Hl7PatId>>();
		Connection c = PdqClient.getConnection(cfg.getHl7Device(), cfg.getHl7Conn(), log, false);
		try {
			Terser rsp = new Terser(send(c, qbp, log));
			log.addFine("Hl7AdapterUtil.queryPix: query response " + rsp.get("QAK-2"));
			Segment rspPid = rsp.getSegment("/QUERY_RESPONSE/PID");
			for (int i = 0; i < rspPid.getField(3).length; i++) {
				Hl7PatId id = getCx(rsp, "/QUERY_RESPONSE/PID-3(" + i + ")");
				String key = id.getDomainId() != null ? id.getDomainId() : id.getNameSpace();
				result.computeIfAbsent(key, k -> new ArrayList<Hl7PatId>()).add(id);
			}
		} finally {
			c.close();
		}
		if (tt != null) {
			tt.stopTimer("SUCCESS");
		}
		return result;
	}

	/** a QBP query (Q22 PDQ, Q23 PIX) with its header, query name and tag */
	public static Message newQuery(String trigger, String sndApp, String sndFac, String recApp, String recFac,
			String qnameId, String qnameTxt, String qnameCodeSys) throws Exception {
		Message msg = CONTEXT.newMessage("QBP", trigger, Version.V251);
		setHeader(msg, sndApp, sndFac, recApp, recFac);
		Terser t = new Terser(msg);
		t.set("QPD-1-1", qnameId);
		t.set("QPD-1-2", qnameTxt);
		t.set("QPD-1-3", qnameCodeSys);
		t.set("QPD-2", t.get("MSH-10"));
		t.set("RCP-1", "I");
		return msg;
	}

	/** MSH-3 to MSH-6 from HL7 v2 strings (namespace^universal ID^type); a null leaves the field */
	public static void setHeader(Message msg, String sndApp, String sndFac, String recApp, String recFac) throws HL7Exception {
		Segment msh = (Segment) msg.get("MSH");
		String[] values = { sndApp, sndFac, recApp, recFac };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				msh.getField(3 + i, 0).parse(values[i]);
			}
		}
	}

	/** sends on the connection and throws unless the answer accepts (MSA-1 AA or CA) */
	public static Message send(Connection c, Message msg, ArchiveLogMessage log) throws Exception {
		Message rsp = c.getInitiator().sendAndReceive(msg);
		log.addFine("Hl7AdapterUtil.send: answer " + rsp.encode());
		String ack = new Terser(rsp).get("MSA-1");
		if (!"AA".equals(ack) && !"CA".equals(ack)) {
			throw new HL7Exception("HL7 answer not accepted: " + rsp.encode());
		}
		return rsp;
	}

	public static void setCx(Terser t, String path, String id, String nameSpace, String univId) throws HL7Exception {
		t.set(path + "-1", id);
		t.set(path + "-4-1", nameSpace);
		t.set(path + "-4-2", univId);
		t.set(path + "-4-3", univId == null ? null : "ISO");
	}

	public static Hl7PatId getCx(Terser t, String path) throws HL7Exception {
		return new Hl7PatId(t.get(path + "-1"), t.get(path + "-4-1"), t.get(path + "-4-2"));
	}

	/** the patient of a PID segment: IDs (PID-3), name (PID-5), birth date (PID-7), sex (PID-8) */
	public static PixPatientDto readPatient(Terser t, String pidPath) throws HL7Exception {
		PixPatientDto pat = new PixPatientDto();
		for (int i = 0; i < t.getSegment(pidPath).getField(3).length; i++) {
			pat.getIds().add(getCx(t, pidPath + "-3(" + i + ")"));
		}
		pat.setFamilyName(t.get(pidPath + "-5-1"));
		pat.setGivenName(t.get(pidPath + "-5-2"));
		pat.setBirthDate(t.get(pidPath + "-7"));
		pat.setSex(t.get(pidPath + "-8"));
		return pat;
	}

	public static void writePatient(Terser t, String pidPath, PixPatientDto pat) throws HL7Exception {
		for (int i = 0; i < pat.getIds().size(); i++) {
			Hl7PatId id = pat.getIds().get(i);
			setCx(t, pidPath + "-3(" + i + ")", id.getPatId(), id.getNameSpace(), id.getDomainId());
		}
		t.set(pidPath + "-5-1", pat.getFamilyName());
		t.set(pidPath + "-5-2", pat.getGivenName());
		t.set(pidPath + "-7", pat.getBirthDate());
		t.set(pidPath + "-8", pat.getSex());
	}
}
