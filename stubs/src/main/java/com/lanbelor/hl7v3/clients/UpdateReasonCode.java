package com.lanbelor.hl7v3.clients;

/** Stand-in for the reason codes of an HL7 v3 PIX feed. */
public enum UpdateReasonCode {
	NEW, CORRECTION
}
