package com.tmed.archive.log;

import java.util.*;
import java.util.logging.*;

import com.lanbelor.translog.STLTransaction;
import com.tmed.archive.log.transaction.TransactionTimer;

/** Stand-in for the archive log library: the log of one transaction, written through java.util.logging. */
public class ArchiveLogMessage {

	private static final Logger LOG = Logger.getLogger("com.tmed.archive");
	private final String name;
	private final Deque<String> parts = new ArrayDeque<String>();
	private TransactionTimer transactionTimer;
	private STLTransaction stl;

	public ArchiveLogMessage(String name){this.name = name;};

	/** setting archivelog.stl: SOAP messages go to the transaction log (STL); off unless set */
	public static boolean useSTL(){return Boolean.getBoolean("archivelog.stl");};
	/** setting archivelog.al: SOAP messages go to the archive log; on unless set to false */
	public static boolean useAL(){return !"false".equals(System.getProperty("archivelog.al"));};

	public void startPart(Class<?> c, String part) {
		parts.push(c.getSimpleName() + "." + part);
		addFinest("start " + parts.peek());
	}

	public void stopActPart(){addFinest("stop " + parts.pop());};
	public void addFinest(String msg){log(Level.FINEST, msg, null);};
	public void addFine(String msg){log(Level.FINE, msg, null);};
	public void addInfo(String msg){log(Level.INFO, msg, null);};
	public void addWarn(String msg){log(Level.WARNING, msg, null);};
	public void addError(String msg){log(Level.SEVERE, msg, null);};
	public void addError(String msg, Throwable th){log(Level.SEVERE, msg, th);};
	public boolean shouldLog(Level level){return LOG.isLoggable(level);};
	public boolean shouldLogFinest(){return shouldLog(Level.FINEST);};
	public TransactionTimer getTransactionTimer(){return transactionTimer;};
	public void setTransactionTimer(TransactionTimer timer){transactionTimer = timer;};

	public synchronized STLTransaction stl() {
		if (stl == null) {
			stl = new STLTransaction(name);
		}
		return stl;
	}

	private void log(Level level, String msg, Throwable th) {
		LOG.log(level, "[" + name + "] " + msg, th);
	}
}
