/*
 * Converts patients between the client DTOs and the HL7 v3 PRPAMT patient types. Outbound, the
 * query filter and each convert method go through the one generic fill, which turns every PID into
 * an II via ii. Inbound, mapV3Pats and mapPix turn each II back into a PID via toPid, then pass it
 * to EhrPatientMapper.addPid or to the validator. Gender codes go through EhrCodeMapperTool in
 * both directions.
 */
package com.lanbelor.ehr.base.mapper.patient;

import java.util.*;

import com.lanbelor.ehr.base.common.patient.AcknowledgementDetail;
import com.lanbelor.ehr.base.plugin.pdqCons.mapper.EhrPatValidator;
import com.lanbelor.ehr.base.tool.EhrCodeMapperTool;
import com.lanbelor.hl7v3.clients.*;
import com.lanbelor.hl7v3.ws.common.*;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.Transaction;
import com.tmed.cldtoehr.pat.*;

/**
 * Maps patients between the client DTOs and HL7 v3. An II: root = the domain's universal ID,
 * assigningAuthorityName = its namespace ID, extension = the patient ID.
 */
public class EhrPatientMapperV3 {

	/** the filter's demographics and IDs as the query's patient */
	public static void mapEhrPat(EhrPatientClientDto filter, EhrDomainClientDto[] retDoms, PdqV3Consumer consumer,
			ArchiveLogMessage log) {
		// Built with useHL7v3Style false, so every PID of the filter goes into the query patient's
		// id list.
		consumer.setQueryPatient(fill(new PRPAMT201301UV02Patient(), filter, false));
		log.addFine("EhrPatientMapperV3.mapEhrPat: filter " + filter);
	}

	/** dblMng: candidates are only the records changed between the two dates */
	public static void mapEhrPat(EhrPatientClientDto filter, EhrDomainClientDto[] retDoms, PdqV3Consumer consumer,
			ArchiveLogMessage log, String dblMngStartDate, String dblMngEndDate) {
		mapEhrPat(filter, retDoms, consumer, log);
		consumer.setChangedBetween(dblMngStartDate, dblMngEndDate);
	}

	public static void mapEhrPat(EhrPatientClientDto filter, EhrDomainClientDto[] retDoms, XCPDInitiatingGateway gateway,
			Transaction t) {
		// The gateway is handed to the PdqV3Consumer overload, so XCPD queries get the same
		// patient mapping, logged to the transaction's log.
		mapEhrPat(filter, retDoms, gateway, t.getLog());
	}

	public static List<II> mapEhrDoms(EhrDomainClientDto[] doms, ArchiveLogMessage log) {
		List<II> ids = new ArrayList<II>();
		// A null array yields an empty list. Each II has no extension, only the domain's root and
		// authority name.
		for (int i = 0; doms != null && i < doms.length; i++) {
			ids.add(ii(null, doms[i]));
		}
		return ids;
	}

	/**
	 * The returned patients carry their IDs in id and other IDs in either style: useHL7v3Style only
	 * shapes what is sent. dblMng: the candidates are compared as they are, so no PID is dropped, only flagged.
	 */
	public static EhrPatientClientDto[] mapV3Pats(List<PRPAMT201301UV02Patient> pats, EhrPatValidator validator,
			EhrCodeMapperTool tool, ArchiveLogMessage log, boolean useHL7v3Style, boolean dblMng) {
		EhrPatientClientDto[] cl = new EhrPatientClientDto[pats.size()];
		for (int i = 0; i < cl.length; i++) {
			PRPAMT201301UV02Patient p = pats.get(i);
			cl[i] = EhrPatientMapper.newPatient(p.getFamilyName(), p.getGivenName(), p.getBirthTime(),
					tool.mapGenderFromV3(p.getAdministrativeGender()));
			// Copying keeps the response's own lists untouched. The id entries come first, so a
			// v3-style primary ID is the first PID added.
			List<II> ids = new ArrayList<II>(p.getId());
			ids.addAll(p.getOtherIds());
			for (II id : ids) {
				// With dblMng the validate flag is false, so addPid only flags each PID and keeps
				// those lacking an ID or domain; otherwise validateEhrPid drops them. The first
				// local-domain PID becomes the local PI PID.
				EhrPatientMapper.addPid(cl[i], toPid(id), validator, !dblMng, log);
			}
		}
		return cl;
	}

	public static EhrPatientClientDto[] mapV3XCPDPats(List<PRPAMT201301UV02Patient> pats, EhrPatValidator validator,
			EhrCodeMapperTool tool, Transaction t, boolean useHL7v3Style) {
		return mapV3Pats(pats, validator, tool, t.getLog(), useHL7v3Style, false);
	}

	public static II mapEhrPID(EhrPIDClientDto pid){return ii(pid.getPatientID(), pid.getDomain());};

	/** the returned ID, flagged */
	public static EhrPIDClientDto mapPix(II id, EhrPatValidator validator, EhrCodeMapperTool tool, ArchiveLogMessage log) {
		EhrPIDClientDto pid = toPid(id);
		// The PID is flagged but not validated, so an II without extension or root still comes
		// back as a PID.
		validator.flagEhrPidType(pid, log);
		return pid;
	}

	public static List<AcknowledgementDetail> mapAcknowledgementDetail(
			List<com.lanbelor.hl7v3.clients.response.AcknowledgementDetail> details) {
		// Null in gives null out, while an empty list gives an empty list.
		if (details == null) {
			return null;
		}
		List<AcknowledgementDetail> mapped = new ArrayList<AcknowledgementDetail>();
		for (com.lanbelor.hl7v3.clients.response.AcknowledgementDetail d : details) {
			AcknowledgementDetail ad = new AcknowledgementDetail();
			ad.setTypeCode(d.getTypeCode());
			ad.setCode(d.getDetailCode() == null ? null : d.getDetailCode().getCode());
			ad.setText(d.getText());
			ad.setLocation(d.getLocation());
			mapped.add(ad);
		}
		return mapped;
	}

	public static PRPAMT201301UV02Patient convertEhrPatientClientDto2PRPAMT201301UV02Patient(EhrPatientClientDto pat,
			boolean useHL7v3Style) {
		return fill(new PRPAMT201301UV02Patient(), pat, useHL7v3Style);
	}

	public static PRPAMT201302UV02Patient convertEhrPatientClientDto2PRPAMT201302UV02Patient(EhrPatientClientDto pat,
			boolean useHL7v3Style) {
		// Passing these types to fill compiles only because each extends PRPAMT201301UV02Patient,
		// so all four conversions set the same fields.
		return fill(new PRPAMT201302UV02Patient(), pat, useHL7v3Style);
	}

	public static PRPAMT201303UV02Patient convertEhrPatientClientDto2PRPAMT201303UV02Patient(EhrPatientClientDto pat,
			boolean useHL7v3Style) {
		return fill(new PRPAMT201303UV02Patient(), pat, useHL7v3Style);
	}

	public static PRPAMT201305UV02Patient convertEhrPatientClientDto2PRPAMT201305UV02Patient(EhrPatientClientDto pat,
			boolean useHL7v3Style) {
		return fill(new PRPAMT201305UV02Patient(), pat, useHL7v3Style);
	}

	/** useHL7v3Style: the first PID is the patient's id, the others its other IDs; else all are in id */
	private static <T extends PRPAMT201301UV02Patient> T fill(T p, EhrPatientClientDto pat, boolean useHL7v3Style) {
		// The target list is chosen per PID. In v3 style, id takes the first PID while it is empty
		// and otherIds takes the rest: PIDs [local, MPI] give id=[local], otherIds=[MPI].
		// Otherwise both go to id.
		for (EhrPIDClientDto pid : pat.getPid()) {
			(useHL7v3Style && !p.getId().isEmpty() ? p.getOtherIds() : p.getId()).add(mapEhrPID(pid));
		}
		p.setFamilyName(pat.getFamilyName());
		p.setGivenName(pat.getGivenName());
		p.setBirthTime(pat.getBirthDate());
		// A null or empty sex leaves the gender null; any value other than M or F becomes UN.
		p.setAdministrativeGender(new EhrCodeMapperTool().mapGenderToV3(pat.getSex()));
		return p;
	}

	private static II ii(String extension, EhrDomainClientDto dom) {
		II id = new II();
		id.setExtension(extension);
		if (dom != null) {
			id.setRoot(dom.getAuthUniversalID());
			id.setAssigningAuthorityName(dom.getAuthNamespaceID());
		}
		return id;
	}

	private static EhrPIDClientDto toPid(II id) {
		// Always builds a domain, even from an II without root or name, so validateEhrPid checks
		// the domain's two IDs rather than finding a null domain.
		return new EhrPIDClientDto(id.getExtension(), new EhrDomainClientDto(id.getAssigningAuthorityName(), id.getRoot()));
	}
}
