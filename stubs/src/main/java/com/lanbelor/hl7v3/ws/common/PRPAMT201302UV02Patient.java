package com.lanbelor.hl7v3.ws.common;

/** Stand-in for the HL7 v3 patient of a record revised. */
public class PRPAMT201302UV02Patient extends PRPAMT201301UV02Patient {
}
