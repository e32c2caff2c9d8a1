package com.lanbelor.ehr.base.tool;

import com.lanbelor.hl7v3.ws.common.CE;

/** Maps codes between the client DTOs (HL7 v2 tables) and HL7 v3. */
public class EhrCodeMapperTool {

	public static final String ADMINISTRATIVE_GENDER = "2.16.840.1.113883.5.1";

	/** HL7 v2 administrative sex (M, F, other) to the v3 administrative gender (M, F, UN) */
	public CE mapGenderToV3(String sex) {
		if (sex == null || sex.length() == 0) {
			return null;
		}
		CE gender = new CE();
		gender.setCode("M".equals(sex) || "F".equals(sex) ? sex : "UN");
		gender.setCodeSystem(ADMINISTRATIVE_GENDER);
		return gender;
	}

	/** v3 administrative gender to HL7 v2 administrative sex (UN to U) */
	public String mapGenderFromV3(CE gender) {
		if (gender == null || gender.getCode() == null) {
			return null;
		}
		return "UN".equals(gender.getCode()) ? "U" : gender.getCode();
	}
}
