package utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronization of Threads on basis of a string. Threads with been synchronized with the same string can´t execute at the same time.
 */
public class StringMonitor {
	private class SynchronizationString {
		String s;
		Thread t;

		SynchronizationString(String s) {
			this.s = s;
		}

		/**
		 * Entries are equal when their strings are equal, regardless of owner; a
		 * non-SynchronizationString argument throws ClassCastException.
		 */
		public boolean equals(Object obj) {
			SynchronizationString ss = (SynchronizationString) obj;
			return s.equals(ss.s);
		}
	}

	/**
	 * Entries are never removed, so the list keeps one entry per distinct string ever entered.
	 */
	private List<SynchronizationString> synclist = new ArrayList<SynchronizationString>();

	/**
	 * Blocks until no other thread holds the given string, then takes it.
	 */
	public synchronized void enter(String s) {
		int index;
		SynchronizationString element = new SynchronizationString(s);
		// The first use of a string creates its entry already owned by the caller.
		if ((index = synclist.lastIndexOf(element)) < 0) {
			synclist.add(element);
			element.t = Thread.currentThread();
		}
		else {
			element = synclist.get(index);
			// Not reentrant: a thread entering a string it already holds waits forever.
			while (element.t != null)
			{
				try {
					// Interruptions are printed and waiting continues.
					wait();
				}
				catch (Exception e) {
					System.out.println(e);
				}
			}
			element.t = Thread.currentThread();
		}
	}

	/**
	 * Takes the given string if it is free.
	 * @return false if another thread holds the string
	 */
	public synchronized boolean tryEnter(String s) {
		int index;
		SynchronizationString element = new SynchronizationString(s);
		if ((index = synclist.lastIndexOf(element)) < 0) {
			synclist.add(element);
			element.t = Thread.currentThread();
			return true;
		}
		else {
			element = synclist.get(index);
			if (element.t != null)
				return false;
			element.t = Thread.currentThread();
			return true;
		}
	}

	/**
	 * Releases the given string and wakes waiting threads.
	 */
	public synchronized void exit(String s) {
		int index;
		SynchronizationString element = new SynchronizationString(s);
		// Releasing an unknown string does nothing; the caller is not checked against the owner.
		if ((index = synclist.lastIndexOf(element)) >= 0) {
			element = synclist.get(index);
			element.t = null;
			notifyAll();
		}
	}
}
