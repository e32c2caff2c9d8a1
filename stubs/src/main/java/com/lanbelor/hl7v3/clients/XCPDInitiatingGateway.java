package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.clients.response.XcpdResponse;
import com.lanbelor.hl7v3.ws.common.II;

/** Stand-in for the XCPD initiating gateway: the PDQ query, asked of a responding gateway. */
public class XCPDInitiatingGateway extends PdqV3Consumer {

	public void setAuthorOrPerformerDeviceId(II id){request.authorOrPerformerDevice = id;};

	public XcpdResponse crossGatewayPatientDiscovery() throws Exception {
		return call("crossGatewayPatientDiscovery", XcpdResponse.class);
	}
}
