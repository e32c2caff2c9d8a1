package com.lanbelor.hl7v3.ws.common;

/** Stand-in for the HL7 v3 coded element. */
public class CE extends CD {
}
