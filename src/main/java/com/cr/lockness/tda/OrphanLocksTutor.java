package com.cr.lockness.tda;

import java.util.ArrayList;

/**
 * Tells the user about the locks that threads wait to lock but that no thread of the dump holds.
 */
public class OrphanLocksTutor implements IStructuredData {

	private ArrayList mm_orphanLocks = new ArrayList();

	public void addOrphanLock(Lock lock) {
		mm_orphanLocks.add(lock);
	}

	public int getNbOrphanLocks() {
		return mm_orphanLocks.size();
	}

	// IStructuredData impl
	/////////////////////////

	public IChildList getChildren(Aspect aspect) {
		return new ChildList(mm_orphanLocks.toArray());
	}

	public Object getParent() {
		return null;
	}

	public boolean hasChildren(Aspect aspect) {
		return mm_orphanLocks.size() > 0;
	}

	public String getLabel() {
		return "Tutor: " + mm_orphanLocks.size() + " lock(s) waited for, but held by no thread of this Thread Dump";
	}

	public String getImageName() {
		return "lock";
	}

	public boolean isExpanded() {
		return true;
	}
}
