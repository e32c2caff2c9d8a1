package com.lanbelor.ehr.base.plugin.pdqCons.mapper;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtoehr.pat.*;

/** Flags the type of returned patient IDs by their domain, and checks that an ID is usable. */
public class EhrPatValidator {

	private final String localDomain;
	private final String affinityDomain;

	/** the domains by universal ID: the local domain and the affinity (MPI) domain */
	public EhrPatValidator(String localDomain, String affinityDomain) {
		this.localDomain = localDomain;
		this.affinityDomain = affinityDomain;
	}

	public void flagEhrPidType(EhrPIDClientDto pid, ArchiveLogMessage log) {
		EhrDomainClientDto dom = pid.getDomain();
		String univId = dom == null ? null : dom.getAuthUniversalID();
		if (univId != null && univId.equals(localDomain)) {
			pid.setPidType(EhrPIDClientDto.PID_TYPE_LOCAL);
		} else if (univId != null && univId.equals(affinityDomain)) {
			pid.setPidType(EhrPIDClientDto.PID_TYPE_AFFINITY);
		} else {
			pid.setPidType(EhrPIDClientDto.PID_TYPE_OTHER);
		}
	}

	/** flags the PID; false (the PID is dropped) where it has no ID or no domain */
	public boolean validateEhrPid(EhrPIDClientDto pid, ArchiveLogMessage log) {
		EhrDomainClientDto dom = pid.getDomain();
		if (pid.getPatientID() == null || dom == null || (dom.getAuthUniversalID() == null && dom.getAuthNamespaceID() == null)) {
			log.addWarn("EhrPatValidator.validateEhrPid: dropped PID without ID or domain: " + pid);
			return false;
		}
		flagEhrPidType(pid, log);
		return true;
	}
}
