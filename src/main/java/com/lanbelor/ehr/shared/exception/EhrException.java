package com.lanbelor.ehr.shared.exception;

/** An exception of the EHR back end, with the code of what failed. */
public class EhrException extends Exception {

	private final EhrExceptionCode code;

	public EhrException(EhrExceptionCode code, String msg) {
		super(code + ": " + msg);
		this.code = code;
	}

	public EhrException(EhrExceptionCode code, Throwable cause) {
		super(code + ": " + cause, cause);
		this.code = code;
	}

	public EhrExceptionCode getCode(){return code;};
}
