package com.lanbelor.ehr.shared.exception;

/** What an EhrException failed at. */
public enum EhrExceptionCode {
	PDQCONS, PIXCONS, XCPDCONS, PAM_DDF, ADTSRC, ADTSRC_FEED
}
