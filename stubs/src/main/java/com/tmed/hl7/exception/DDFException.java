package com.tmed.hl7.exception;

/** Stand-in for the HL7 library's exception: the answer says the patients are declared different. */
public class DDFException extends Exception {

	public DDFException(String msg){super(msg);};
}
