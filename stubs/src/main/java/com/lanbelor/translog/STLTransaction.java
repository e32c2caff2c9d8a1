package com.lanbelor.translog;

import java.util.UUID;
import java.util.logging.Logger;

import com.lanbelor.translog.soap.contents.STLSoapTxtContent;

/** Stand-in for the transaction log (STL) of one transaction: each content is written under its id. */
public class STLTransaction {

	private static final Logger LOG = Logger.getLogger("com.lanbelor.translog");
	private final String id;

	public STLTransaction(String name){id = name + "-" + UUID.randomUUID();};

	public String getId(){return id;};

	public void addRequestContent(STLSoapTxtContent content){LOG.info("[" + id + "] " + content);};
}
