package com.cr.lockness.tda;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents a Thread as it appears in the Thread Dump
 * It is filled in when scanned out of the Thread Dump
 */
public class Thread implements IStructuredData, ILineLocationAware {

	/**
	 * The owning dump, used by scan() to look up locks by address.
	 */
	private ThreadDump mm_threadDump;
	private String     mm_threadInfo;
	private String     mm_threadName;
	private ArrayList  mm_lines = new ArrayList(20);
	/**
	 * Removes duplicate held locks by address during scan(). It is set to null when scan() ends,
	 * so addLock() works only while scanning.
	 */
	private HashMap    mm_tempLockMap = new HashMap();
	private ArrayList  mm_locks    = new ArrayList();

	/**
	 * The last lock this thread waits on, to lock or by parking. validate() reads it.
	 */
	private Lock mm_lockingLock = null;
	private int mm_lineNumber;

	private boolean mm_sleeping = false;

	private Lock mm_waitingToLock;
	private Lock mm_waitingOnLock;
	/**
	 * Set only by validate().
	 */
	private Lock mm_waitingOnLockingLock;

	public static final int BOTTLENECK = 10000;

	/**
	 * The Thread constructor
	 * 
	 * @param td the thread dump this thread belongs to
	 * @param threadHeader the header line of the thread
	 * @param lineNumber the line of the header in the dump
	 */
	public Thread(ThreadDump td, SmartLine threadHeader, int lineNumber) {
		mm_threadDump  = td;
		mm_threadInfo  = threadHeader.getLine();
		mm_threadName  = threadHeader.getThreadName();
		mm_lines.add(threadHeader);
		mm_lineNumber = lineNumber;
		if (mm_threadInfo == null || mm_threadInfo.trim().length() == 0 ||
		    mm_threadInfo.startsWith("#END")) {
			throw new IllegalStateException("Inconsistent Thread Dump Format at line "+lineNumber);
		}
	}
	
	public void scan(SmartLineReader reader) {
		// A "- locked" line that follows an Object.wait frame names the monitor being waited on,
		// not one that is held.
		boolean waitHasBeenCalled = false;
		SmartLine line;
		while ((line=reader.readSmartLine()) != null) {
			int lineType = line.getType();
			if (lineType == SmartLine.TYPE_BLANK_LINE) continue;
			if (lineType == SmartLine.TYPE_THREAD_END || 
		        lineType == SmartLine.TYPE_THREAD_DUMP_END) {
				break;
			}
			boolean waitingOnLock = false;
			boolean waitingToLock = false;
			boolean parkingToWait = false;

			if (lineType == SmartLine.TYPE_TRACE_INFO) {
				mm_lines.add(line);				
			    if (line.isSleeping()) {
			    	mm_sleeping = true;
			    }
				if (line.isWaiting()) {
					waitHasBeenCalled = true;
				}
			}
			else if (lineType == SmartLine.TYPE_THREAD_STATE) {
				mm_lines.add(line);				
				// DO NOTHING - this info is useless as it reflects the state of the thread
				// when the dump was made and not its state in case of deadlock
			}
			else if (lineType == SmartLine.TYPE_LOCK_INFO) {
				mm_lines.add(line);
				// Each later test runs only if the earlier ones failed, so one line sets at most
				// one of the three flags.
				boolean hasLock = line.isLocked();
				if (hasLock) { 
					if (waitHasBeenCalled) {
					    // a lock taken right after a wait() call is the lock waited on
						waitHasBeenCalled = false; 
						waitingOnLock = true;
					}
				}
				// test for "waiting on" needs to be placed before "waiting to lock"
				// because it is the first criteria in our way of detecting the "dead locks"
				if (!hasLock) {
					hasLock = line.isWaitingOn();
					if (hasLock) {
						waitingOnLock = true;
					}
				}
				if (!hasLock) {
					hasLock = line.isWaitingToLock();
					if (hasLock) {
						waitingToLock = true;
					}
				}
				// when a thread is "parking to lock", it's waiting on some other thread...
				if (!hasLock) {
					hasLock = line.isParkingToWaitForLock();
					if (hasLock) {
						parkingToWait = true;
					}
				}
				if (!hasLock) {
					System.err.println("Error: No lock found at: "+line.getLine());
				}
				// The address is still taken from a line that matched no pattern, so that lock is
				// recorded as held.
				String lockAddress = line.extractLockAddress();
				if (lockAddress != null) {
					Lock lock = getThreadDump().getLock(lockAddress, line.getLineNumber());
					if (waitingOnLock) {
						// Only an earlier "waiting to lock" is rejected. A second wait on or park
						// replaces mm_waitingOnLock.
						if (mm_waitingToLock != null) {
							throw new IllegalStateException("Invalid Thread Dump format at line: "+line.getLineNumber()+" - Thread is waiting for several locks: "+mm_threadInfo);
						}
						mm_waitingOnLock = lock;
						lock.addWaitingThread(this);
						mm_lockingLock = lock;
					}
					else if (waitingToLock) {
						if (mm_waitingToLock != null) {
							// die - this is invalid !
							throw new IllegalStateException("Invalid Thread Dump format at line: "+line.getLineNumber()+" - Thread is waiting for several locks: "+mm_threadInfo);
						}
						mm_waitingToLock = lock;
						lock.addWaitingThreadForLock(this);
						mm_lockingLock = lock;
					}
					else if (parkingToWait) {
						if (mm_waitingToLock != null) {
							// die - this is invalid !
							throw new IllegalStateException("Invalid Thread Dump format at line: "+line.getLineNumber()+" - Thread is waiting for several locks: "+mm_threadInfo);
						}
						mm_waitingOnLock = lock;
						lock.addWaitingThread(this);
						mm_lockingLock = lock;
					}
					else {						
						// A "- locked" line for a lock the thread already waits on does not make
						// it the owner.
						if ((lock == mm_waitingToLock) || (lock == mm_waitingOnLock)) {
							// here we got the lock-ourself line
						}
						else {
							// we tell the lock that it is owned by this thread
							lock.setLockingThread(this);
							addLock(lock);
						}
					}
				}
			}
		}
		mm_tempLockMap = null;
	}
		
	public ThreadDump getThreadDump() {
		return mm_threadDump;
	}

	public void setThreadDump(ThreadDump dump) {
		mm_threadDump = dump;
	}

	
	/**
	 * Adds a lock to the thread
	 */
	public void addLock(Lock lock) {
		// put returns the earlier value for a repeated address, so each lock is kept once, in
		// order of first appearance.
		Object result = mm_tempLockMap.put(lock.getAddress(), lock);
		if (result == null) {
			// that is not a lock that we already added
			mm_locks.add(lock);
		}
	}

	/**
	 * This is the full header line of the thread
	 */
	public String getInfo() {
		return mm_threadInfo;
	}

	public String getThreadName() {
		return mm_threadName;
	}
	

    private boolean mm_deadLockDetected = false;
    private boolean mm_searching = false;
    
	/**
	 * Depth-first search through the locks. mm_searching marks threads on the current path, so
	 * reaching one again means a cycle. The thrown CycleDetection collects every thread on the
	 * cycle as it unwinds.
	 */
	public void searchDeadLock() throws CycleDetection { 
		try {
			if (mm_deadLockDetected) {
				return;
			}
			if (mm_searching) {
				// a dead-lock is detected. all we do here is throw an
				// exception to we get out of the locker...
				mm_deadLockDetected = true;
				CycleDetection e = new CycleDetection();
				e.addThread(this);
				throw e;
			}
			else {
				mm_searching = true;
				if (mm_waitingToLock != null) {
					try {
						// that's at this level that we find a dead-locked thread
						// we call it only here because it is sure that our thread
						// was waiting for something - a dead-lock always needs at least 
						// two threads...
						mm_waitingToLock.searchDeadLock(this);
					}
					catch (CycleDetection e) {
						mm_deadLockDetected = true;
						e.addThread(this);
						throw e;
					}
				}
				if (mm_waitingOnLock != null) {
					try {
						mm_waitingOnLock.searchDeadLock(this);
					}
					catch (CycleDetection e) {
						mm_deadLockDetected = true;
						e.addThread(this);
						throw e;
					}
				}
			}
		}
		finally {
			// Cleared on every exit, including a throw, so later searches start from a clean
			// state.
			mm_searching = false;
		}
	}

	
	public IChildList getChildren(Aspect aspect) {
		return new ChildList(mm_locks.toArray());
	}

	public Object[] getChildren_WaitingForOnly() {
		// Holds one null element when the thread is not waiting to lock.
		return new Object[] {mm_waitingToLock};
	}
	
	public Object getParent() {
		return null;
	}

	public boolean hasChildren(Aspect aspect) {
		if (mm_locks.size() > 0) return true;
		return false;
	}

	/**
	 * The same order of precedence appears in every state method: waiting to lock, waiting on a
	 * locking lock, waiting on, sleeping, then running.
	 */
	public String getLabel() {
		String label = "Thread: "+getThreadName();
		
		if (mm_waitingToLock != null) {
			label = label + " - waiting to lock " + mm_waitingToLock.getAddress();
		}
		else if (mm_waitingOnLockingLock != null) {
			label = label + " - waiting on lock " + mm_waitingOnLockingLock.getAddress();
		}
		else if (mm_waitingOnLock != null) {
			label = label + " - (idle) waiting on lock " + mm_waitingOnLock.getAddress();
		}
		else if (mm_sleeping) {
			label = label + " - (idle) sleeping" ;
		}
		
		return label;
	}

	public String getImageName() {
		if (mm_deadLockDetected) {
			return "deadlocked";
		}
		else if (mm_waitingToLock != null) {
			return "waitingforlock";
		}
		else if (mm_waitingOnLockingLock != null) {
			return "waitingonlock";
		}
		else if (mm_waitingOnLock != null) {
			return "waiting";
		}
		else {
			if (mm_sleeping) {
				return "sleeping";
			}
			else {
				if (getWeight() > BOTTLENECK) {
					return "runningbadguy";
				}
				else {
					return "running";
				}			
			}
		}
	}

	public String getStateLabel() {
		if (mm_deadLockDetected) {
			return "dead locked";
		}
		else if (mm_waitingToLock != null) {
			return "waiting to lock";
		}
		else if (mm_waitingOnLockingLock != null) {
			return "waiting on lock";
		}
		else if (mm_waitingOnLock != null) {
			return "waiting (idle)";
		}
		else if (mm_sleeping) {
			return "sleeping (idle)";
		}
		return "runnable";
	}

    /**
     * Exactly one of bits 0x01 to 0x10 is set, plus 0x20 for deadlocked and 0x40 above BOTTLENECK.
     * A deadlocked thread waiting to lock gives 0x30.
     */
    public int getState() {
    	int state = 0;
		if (mm_waitingToLock != null) {
			state |= 0x10;
		}
		else if (mm_waitingOnLockingLock != null) {
			state |= 8;
		}
		else if (mm_waitingOnLock != null) {
			state |= 4;
		}
		else {
			if (mm_sleeping) {
				state |= 2;
			}
			else {
				state |= 1;
			}
		}   
	    if (mm_deadLockDetected) {
			state |= 0x20;
	    }
		if (getWeight() > BOTTLENECK) {
			state |= 0x40;
		}
    	return state;
    }

    
	public boolean isExpanded() {
		return false;
	}

	public List getStacktrace() {
		return mm_lines;
	}
	
    public static class ThreadComparator implements Comparator {
        public static Object BY_NAME   = new Object();
        public static Object BY_WEIGHT = new Object();
        
        Object mm_mode;
        
        ThreadComparator(Object object) {
            mm_mode = object;
        }
        
        public int compare(Object o1, Object o2) {
            int result;
            Thread thread1 = (Thread)o1;
            Thread thread2 = (Thread)o2;
            
            if (mm_mode == BY_WEIGHT) {
                // Heavier threads sort first. Ties are ordered by name using the default-locale
                // Collator.
                result = (thread2.getWeight() - thread1.getWeight());
                if (result == 0) {
                    result = Collator.getInstance().compare(thread1.getThreadName(), thread2.getThreadName());
                }
            }
            else {
                result = Collator.getInstance().compare(thread1.getThreadName(), thread2.getThreadName());                
            }
            return result;
        }
        
        public boolean equals(Object obj) {
            throw new IllegalStateException();
        }
        
    }
	/**
	 * Base weight, plus one per held lock, plus each lock's own weight. A running thread holding
	 * two locks that each weigh 5 scores 200 + 2 + 10 = 212.
	 */
	public int getWeight() {
		int weight = 0;
		if (mm_waitingToLock != null) {
			weight = 400;
		}
		else if (mm_waitingOnLockingLock != null) {
			weight = 300;
		}
		else if (mm_waitingOnLock != null) {
			weight = 100;
		}
		else {
			if (mm_sleeping) {
				weight = 0;
			}
			else {
				weight = 200;
			}
		}
		if (mm_locks != null) {
			weight += mm_locks.size();
			for (int i=0; i<mm_locks.size(); i++) {
				weight += ((Lock)mm_locks.get(i)).getWeight();
			}
			return weight;
		}
		else {
			return weight;
		}
	}

	public int getLineLocation() {
		return mm_lineNumber;
	}

	
	public boolean isSleeping() {
		return mm_sleeping;
	}
	
	public boolean isWaitingToLock() {
		return mm_waitingToLock != null;
	}

	public boolean isWaitingOnLockingLock() {
		return mm_waitingOnLockingLock != null;
	}

	public boolean isWaitingOnLock() {
		return mm_waitingOnLock != null;
	}

	
	public void search(SearchRequest searchRequest, List result) { 
    	boolean ok = searchInThreadState(searchRequest);
    	if (ok) ok = searchInThreadName(searchRequest);
    	if (ok) ok = searchInStacktrace(searchRequest);
    	   
    	if (ok) {
    		result.add(new SearchResult(this, mm_threadInfo));
    	}
    }
    
	private boolean searchInThreadState(SearchRequest searchRequest) {
		boolean ok = true;
    	int stateFilter = searchRequest.getStateFilter();
    	// A filter of 0 matches every thread. Otherwise sharing any bit is enough, so 0x30 matches
    	// both deadlocked threads and threads waiting to lock.
    	if (stateFilter != 0) {
    		int state = getState();
    		if ((state & stateFilter) == 0) {
    			ok = false;
    		}
    	}
		return ok;
	}

	private boolean searchInThreadName(SearchRequest searchRequest) {
		boolean ok = false;
    	// An empty text matches all. The text is looked for in the whole header line, not just the
    	// name.
    	if (searchRequest.getTextInThreadName() == null || searchRequest.getTextInThreadName().length() == 0) {
    		ok = true;
    	}
    	else {
    		if (searchRequest.getCaseSensitive()) {
    			if (mm_threadInfo.indexOf(searchRequest.getTextInThreadName()) != -1) {
    				ok = true;
    			}
    		}
    		else {
    			// The request supplies the text already uppercased. Only the header is converted
    			// here.
    			if (mm_threadInfo.toUpperCase().indexOf(searchRequest.getTextToUpperCase()) != -1) {
    				ok = true;
    			}
    		}
    	}
		return ok;
	}

	private boolean searchInStacktrace(SearchRequest searchRequest) {
		boolean found = false;
		if (searchRequest.getTextInStacktrace() == null || searchRequest.getTextInStacktrace().length() == 0) {
			found = true;
		}
		else {
			SmartLine line;
			// The stored lines include the header, trace lines, state lines and lock lines.
			for (int i=0; i<mm_lines.size(); i++) {
				line = (SmartLine)mm_lines.get(i);
				if (searchRequest.getCaseSensitive()) {
					if (line.getLine().indexOf(searchRequest.getTextInStacktrace()) != -1) {
						found = true;
						break;
					}
				}
				else {
					if (line.getLine().toUpperCase().indexOf(searchRequest.getTextInStacktraceToUpperCase()) != -1) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}
	
	/**
	 * Must run after every thread is scanned, so lock owners are known. A moved thread's weight
	 * rises from 100 to 300.
	 */
	public void validate() {
		// a thread waiting on a lock that is held by a thread (or orphaned)
		// is waiting on a locking lock
		if (mm_waitingOnLock != null && mm_lockingLock != null) {
			if (mm_lockingLock.getLockingThread() != null || mm_lockingLock.isOrphan()) {
				mm_waitingOnLockingLock = mm_lockingLock;
				mm_waitingOnLock = null;				
			}
		}
	}

	public boolean isDeadLocked() {
		return mm_deadLockDetected;
	}
}
