package com.tmed.archive.log.transaction;

import com.tmed.archive.log.ArchiveLogMessage;

/** Stand-in for the archive log library's timer: logs the time from its start to stopTimer. */
public class TransactionTimer {

	private final String name;
	private final ArchiveLogMessage log;
	private final long start = System.currentTimeMillis();

	public TransactionTimer(String name, ArchiveLogMessage log) {
		this.name = name;
		this.log = log;
	}

	public TransactionTimer addChild(String childName){return new TransactionTimer(childName, log);};
	public void stopTimer(){stopTimer("");};

	public void stopTimer(String status) {
		log.addFine(name + " " + status + " in " + (System.currentTimeMillis() - start) + " ms");
	}
}
