package com.lanbelor.ehr.base.mapper.patient;

import java.util.ArrayList;

import ca.uhn.hl7v2.*;
import ca.uhn.hl7v2.model.*;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.util.idgenerator.InMemoryIDGenerator;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.ehr.base.plugin.pdqCons.mapper.EhrPatValidator;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtoehr.pat.*;
import com.tmed.dto.pix.*;

/** Maps patients between the client DTOs and the HL7 v2 side, and builds the ADT messages of a PIX feed. */
public class EhrPatientMapper {

	private static final HapiContext CONTEXT = new DefaultHapiContext();
	static {
		CONTEXT.getParserConfiguration().setIdGenerator(new InMemoryIDGenerator());
	}

	public static PixPatientDto mapEhrPat(EhrPatientClientDto pat, ArchiveLogMessage log) {
		PixPatientDto db = new PixPatientDto();
		for (EhrPIDClientDto pid : pat.getPid()) {
			EhrDomainClientDto dom = pid.getDomain();
			db.getIds().add(new Hl7PatId(pid.getPatientID(), dom == null ? null : dom.getAuthNamespaceID(),
					dom == null ? null : dom.getAuthUniversalID()));
		}
		db.setFamilyName(pat.getFamilyName());
		db.setGivenName(pat.getGivenName());
		db.setBirthDate(pat.getBirthDate());
		db.setSex(pat.getSex());
		return db;
	}

	public static IdentityDomainDto[] mapEhrDoms(EhrDomainClientDto[] doms, ArchiveLogMessage log) {
		if (doms == null) {
			return null;
		}
		IdentityDomainDto[] db = new IdentityDomainDto[doms.length];
		for (int i = 0; i < doms.length; i++) {
			db[i] = new IdentityDomainDto(doms[i].getAuthNamespaceID(), doms[i].getAuthUniversalID());
		}
		return db;
	}

	/** the returned patients; a PID without ID or domain is dropped */
	public static EhrPatientClientDto[] mapPixPats(PixPatientDto[] pats, EhrPatValidator validator, ArchiveLogMessage log) {
		EhrPatientClientDto[] cl = new EhrPatientClientDto[pats.length];
		for (int i = 0; i < pats.length; i++) {
			cl[i] = newPatient(pats[i].getFamilyName(), pats[i].getGivenName(), pats[i].getBirthDate(), pats[i].getSex());
			for (Hl7PatId id : pats[i].getIds()) {
				addPid(cl[i], id.createPix(), validator, true, log);
			}
		}
		return cl;
	}

	static EhrPatientClientDto newPatient(String family, String given, String birthDate, String sex) {
		EhrPatientClientDto pat = new EhrPatientClientDto();
		pat.setFamilyName(family);
		pat.setGivenName(given);
		pat.setBirthDate(birthDate);
		pat.setSex(sex);
		return pat;
	}

	/** adds the PID flagged (and validated where asked); a PID of the local domain becomes the local PI PID */
	static void addPid(EhrPatientClientDto pat, EhrPIDClientDto pid, EhrPatValidator validator, boolean validate,
			ArchiveLogMessage log) {
		if (validate) {
			if (!validator.validateEhrPid(pid, log)) {
				return;
			}
		} else {
			validator.flagEhrPidType(pid, log);
		}
		pat.getPid().add(pid);
		if (pid.getPidType() == EhrPIDClientDto.PID_TYPE_LOCAL && pat.getLocalPIPID() == null) {
			pat.setLocalPIPID(pid);
		}
	}

	/**
	 * ADT^A<msgType> in the HL7 version asked for: MSH from the sender, EVN with the reason code and
	 * the user, PID from the patient and, for A40 and A43, MRG with the IDs of the donor (ext object).
	 */
	public static Message createHL7Message(int msgType, PixPatientDto pat, String sndApp, String sndFac,
			String hl7Version, String usrName, String reasonCode, ArchiveLogMessage log) throws Exception {
		String event = (msgType < 10 ? "A0" : "A") + msgType;
		Message msg = CONTEXT.newMessage("ADT", event, Version.V251);
		Terser t = new Terser(msg);
		Segment msh = t.getSegment("MSH");
		if (sndApp != null) {
			msh.getField(3, 0).parse(sndApp);
		}
		if (sndFac != null) {
			msh.getField(4, 0).parse(sndFac);
		}
		if (hl7Version != null) {
			t.set("MSH-12", hl7Version);
		}
		t.set("EVN-1", event);
		t.set("EVN-2", t.get("MSH-7"));
		t.set("EVN-4", reasonCode);
		t.set("EVN-5", usrName);
		writeCxs(t, "/.PID-3", pat);
		t.set("/.PID-5-1", pat.getFamilyName());
		t.set("/.PID-5-2", pat.getGivenName());
		t.set("/.PID-7", pat.getBirthDate());
		t.set("/.PID-8", pat.getSex());
		if (msgType == 40 || msgType == 43) {
			writeCxs(t, "/.MRG-1", (PixPatientDto) pat.getExtObj());
		}
		log.addFine("EhrPatientMapper.createHL7Message: " + msg.encode());
		return msg;
	}

	private static void writeCxs(Terser t, String path, PixPatientDto pat) throws Exception {
		for (int i = 0; i < pat.getIds().size(); i++) {
			Hl7PatId id = pat.getIds().get(i);
			t.set(path + "(" + i + ")-1", id.getPatId());
			t.set(path + "(" + i + ")-4-1", id.getNameSpace());
			t.set(path + "(" + i + ")-4-2", id.getDomainId());
			t.set(path + "(" + i + ")-4-3", id.getDomainId() == null ? null : "ISO");
		}
	}
}
