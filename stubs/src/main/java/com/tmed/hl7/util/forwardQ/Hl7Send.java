package com.tmed.hl7.util.forwardQ;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.*;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.hl7.exception.DDFException;
import com.tmed.hl7.util.PdqClient;

/** Stand-in for the HL7 library's sender: an HL7 v2 message over MLLP with HAPI, and its ACK check. */
public class Hl7Send {

	private Connection connection;

	public void connect(SpiritHL7ConnectionCfg cfg, ArchiveLogMessage log) throws Exception {
		log.addFine("Hl7Send.connect: " + cfg.getConnCfgName());
		connection = PdqClient.getConnection(cfg.getHl7Device(), cfg.getHl7Conn(), log, false);
	}

	/** fillHeader sets MSH-3 to MSH-6 from the sender and the configured receiver; logXml logs the message as XML */
	public Message sendHl7(ArchiveLogMessage log, SpiritHL7ConnectionCfg cfg, Message msg, boolean fillHeader,
			boolean logXml, String sndApp, String sndFac, String locWorkDom) throws Exception {
		TransactionTimer tt = log.getTransactionTimer() == null ? null : log.getTransactionTimer().addChild("Hl7Send.sendHl7");
		if (fillHeader) {
			Hl7AdapterUtil.setHeader(msg, sndApp, sndFac, cfg.getAppNameTranslated(), cfg.getRecFacTranslated());
		}
		if (logXml) {
			log.addFine("Hl7Send.sendHl7: " + new DefaultXMLParser().encode(msg));
		}
		log.addFine("Hl7Send.sendHl7: to " + cfg.getConnCfgName() + " for local domain " + locWorkDom);
		Message ack = connection.getInitiator().sendAndReceive(msg);
		if (tt != null) {
			tt.stopTimer("SUCCESS");
		}
		return ack;
	}

	/** throws unless MSA-1 is AA or CA; a DDFException where ERR-3 says declared different (DDF) */
	public static void checkResponse(Message rsp, ArchiveLogMessage log, Parser parser) throws Exception {
		Terser t = new Terser(rsp);
		String ack = t.get("MSA-1");
		log.addFine("Hl7Send.checkResponse: " + ack);
		if ("AA".equals(ack) || "CA".equals(ack)) {
			return;
		}
		if ("DDF".equals(t.get("/ERR-3-1"))) {
			throw new DDFException(parser.encode(rsp));
		}
		throw new Exception("ACK not accepted: " + parser.encode(rsp));
	}

	public void closeConnection() throws java.io.IOException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
