package com.lanbelor.hl7v3.clients;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;

/** Stand-in for the HL7 v3 client's audit settings: who audits, and where the records go. */
public class AuditClientConfiguration {

	private String auditSourceIdentifier;
	private String entrepriseIdentifier;
	private boolean useV2format;
	private AuditRepositoryClientConfiguration auditRepositoryConfiguration;

	public void setAuditSourceIdentifier(String auditSourceIdentifier){this.auditSourceIdentifier = auditSourceIdentifier;};
	public void setEntrepriseIdentifier(String entrepriseIdentifier){this.entrepriseIdentifier = entrepriseIdentifier;};
	public void setUseV2format(boolean useV2format){this.useV2format = useV2format;};
	public void setAuditRepositoryConfiguration(AuditRepositoryClientConfiguration cfg){auditRepositoryConfiguration = cfg;};

	/** one audit record of the operation to the repository; the v2 format marks its operation so */
	void send(String operation, String user, boolean success) throws Exception {
		auditRepositoryConfiguration.send(auditSourceIdentifier, entrepriseIdentifier,
				(useV2format ? "v2:" : "") + operation, user, success);
	}
}
