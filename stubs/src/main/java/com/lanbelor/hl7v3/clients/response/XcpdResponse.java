package com.lanbelor.hl7v3.clients.response;

/** Stand-in for the answer of a cross-gateway patient discovery. */
public class XcpdResponse extends PdqResponse {
}
