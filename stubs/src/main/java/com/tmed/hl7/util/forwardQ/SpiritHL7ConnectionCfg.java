package com.tmed.hl7.util.forwardQ;

import com.lanbelor.configuration.hl7.dataobjects.*;

/** Stand-in for the HL7 library's connection configuration: device, connection and receiver. */
public class SpiritHL7ConnectionCfg {

	private final String name;
	private final boolean v3;
	private final HL7Device device;
	private final HL7NetworkConnection conn;
	private final String appName;
	private final String recFac;

	public SpiritHL7ConnectionCfg(String name, boolean v3, HL7Device device, HL7NetworkConnection conn,
			String appName, String recFac) {
		this.name = name;
		this.v3 = v3;
		this.device = device;
		this.conn = conn;
		this.appName = appName;
		this.recFac = recFac;
	}

	public String getConnCfgName(){return name;};
	public boolean isV3Connection(){return v3;};
	public HL7Device getHl7Device(){return device;};
	public HL7NetworkConnection getHl7Conn(){return conn;};
	public String getAppNameTranslated(){return appName;};
	public String getRecFacTranslated(){return recFac;};
}
