package com.lanbelor.ehr.base.tool;

import com.lanbelor.ehr.shared.exception.*;
import com.tmed.archive.log.transaction.Transaction;

/** Helpers of the EHR back end. */
public class EhrBaseTool {

	/** logs the failure on the transaction and throws it as an EhrException with that code */
	public static void throwEhrException(String where, EhrExceptionCode code, Exception e, Transaction t) throws EhrException {
		t.addError(where + ": " + e, e);
		throw new EhrException(code, e);
	}
}
