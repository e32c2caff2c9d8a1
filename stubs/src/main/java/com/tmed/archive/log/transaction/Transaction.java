package com.tmed.archive.log.transaction;

import java.util.logging.Level;

import com.tmed.archive.log.ArchiveLogMessage;

/** Stand-in for the archive log library's transaction: its log and its timer. */
public class Transaction {

	private final ArchiveLogMessage log;
	private final TransactionTimer timer;

	public Transaction(String name) {
		log = new ArchiveLogMessage(name);
		timer = new TransactionTimer(name, log);
	}

	public ArchiveLogMessage getLog(){return log;};
	public TransactionTimer getTimer(){return timer;};
	public TransactionTimer addTimerChild(String name){return timer.addChild(name);};
	public void addFine(String msg){log.addFine(msg);};
	public void addInfo(String msg){log.addInfo(msg);};
	public void addWarn(String msg){log.addWarn(msg);};
	public void addError(String msg){log.addError(msg);};
	public void addError(String msg, Throwable th){log.addError(msg, th);};
	public boolean shouldLog(Level level){return log.shouldLog(level);};
}
