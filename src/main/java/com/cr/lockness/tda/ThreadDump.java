/*
 * Holds one parsed thread dump. scan reads lines from a SmartLineReader until the dump's end
 * marker and builds a Thread for each thread header, letting it consume its own lines. Threads
 * share Lock objects through getLock, so each lock address maps to one Lock. When reading stops,
 * scan runs deadlock detection, and afterScan must follow to fill the named counters from the
 * threads, locks, orphan locks and deadlocks. The same data is exposed as a tree through
 * IStructuredData, as a text report through dumpReport, and to searches passed on to each thread.
 */
package com.cr.lockness.tda;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ThreadDump implements IStructuredData, ILineLocationAware
{

  // COUNTER
  ///////////
  public static final String COUNTER_ORPHAN_LOCKS = "orphanLocks";
  public static final String COUNTER_LOCKS = "locks";
  public static final String COUNTER_THREADS = "threads";

  public static final String COUNTER_RUNNABLE = "runnable";
  public static final String COUNTER_BOTTLENECK = "bottleneck";
  public static final String COUNTER_SLEEPING = "sleeping";
  public static final String COUNTER_WAITING_TO_LOCK = "waitingToLock";
  public static final String COUNTER_WAITING_ON_LOCK = "waitingOnLock";
  public static final String COUNTER_WAITING_ON_LOCKING_LOCK = "waitingOnLockingLock";

  public static final String COUNTER_DEADLOCKS = "deadLocks";
  public static final String COUNTER_DEADLOCKED = "deadLocked";

  /**
   * Threads in the order their headers were read; the getters return sorted copies by name or by
   * weight.
   */
  private ArrayList mm_threads = new ArrayList(300);
  /**
   * Locks keyed by address string, filled only through getLock.
   */
  private HashMap mm_locks = new HashMap(300);
  /**
   * DeadLock entries added by searchDeadLocks, in detection order.
   */
  private ArrayList mm_deadlocks = new ArrayList(10);

  /**
   * 1-based position of this dump in its file, used for the label and for
   * Counter.getThreadDumpIndex.
   */
  private int mm_order;
  private int mm_lineNumber;

  /**
   * Number of deadlocks found in the last detection run; it is also the id given to each new
   * DeadLock.
   */
  private int mm_deadlockDetected;

  public ThreadDump(int order, int lineNumber)
  {
    mm_order = order;
    mm_lineNumber = lineNumber;
    // mm_counters is created by its field declaration before this body runs, so every counter
    // exists before afterScan calls setCounter.
    initCounters();
  }

  public int getOrder()
  {
    return mm_order;
  }

  public void scan(SmartLineReader reader)
  {

    Thread thread = null;
    for (;;)
    {
      // A null line means the input ended without an end marker; the threads read so far still get
      // deadlock detection.
      SmartLine line = reader.readSmartLine();
      if (line == null)
        break; // will exit at end of stream

      int lineType = line.getType();

      // A TYPE_THREAD_DUMP_END line ends this dump. It is consumed here and not handed back, so
      // the caller resumes after it.
      if (lineType == SmartLine.TYPE_THREAD_DUMP_END)
        break;

      // Each thread header starts a Thread that is handed the same reader to read its following
      // lines; lines of any other type reached here are skipped.
      if (lineType == SmartLine.TYPE_THREAD_HEADER)
      {
        thread = new Thread(this, line, line.getLineNumber());
        thread.scan(reader);
        mm_threads.add(thread);
      }
    }

    // Runs after the loop so that detection sees every thread and lock of this dump, including
    // ones read after a given thread.
    searchDeadLocks();
  }

  public Lock getLock(String lockAddress, int lineNumber)
  {
    Lock lock = (Lock)mm_locks.get(lockAddress);
    if (lock == null)
    {
      lock = new Lock(lockAddress, lineNumber);
      mm_locks.put(lockAddress, lock);
    }
    return lock;
  }

  public void searchDeadLocks()
  {
    // reset deadlock status
    mm_deadlockDetected = 0;

    for (int i = 0; i < mm_threads.size(); i++)
    {
      Thread thread = (Thread)mm_threads.get(i);
      try
      {
        // A thread that finds a cycle reports it by throwing CycleDetection; a cycle that is not a
        // deadlock is dropped without being counted.
        thread.searchDeadLock();
      }
      catch (CycleDetection e)
      {
        if (e.isDeadLock())
        {
          // Deadlocks are numbered from 1, in the order of the threads whose search found them.
          mm_deadlockDetected++;
          DeadLock deadLock = new DeadLock(mm_deadlockDetected, e.getInvolvedThreads(), e.getInvolvedLocks());
          mm_deadlocks.add(deadLock);
        }
      }
    }
  }

  public void dumpReport(PrintStream output) throws Exception
  {
    output.println("    #Threads : " + mm_threads.size());

    output.println();

    // Locks are printed in the order set by Lock.LockComparator, before the deadlock section.
    Object[] locks = getSortedLocks();
    for (int i = 0; i < locks.length; i++)
    {
      Lock lock = (Lock)locks[i];
      lock.dumpReport(output);
    }

    output.println();
    output.println("--------------------");
    output.println(" DEADLOCK DETECTOR");
    output.println("--------------------");
    if (mm_deadlocks.size() > 0)
    {
      for (int i = 0; i < mm_deadlocks.size(); i++)
      {
        DeadLock deadLock = (DeadLock)mm_deadlocks.get(i);
        deadLock.dumpReport(output);
      }
    }
    else
    {
      output.println("    No Deadlock Detected");
    }

    output.println("..........................................................");

  }

  // IStructuredData impl
  /////////////////////////

  public IChildList getChildren(Aspect aspect)
  {
    Object[] deadlockItems = mm_deadlocks.toArray();
    Object[] threadItems = getThreadsSortByWeight();
    OrphanLocksTutor tutor = getOrphanLocksTutor();

    // The size counts each optional entry so every slot is filled. Order is: advisory message when
    // there are no locks, deadlocks, orphan-lock tutor, then threads by weight. For 2 deadlocks, 5
    // threads and some orphan locks, size is 2 + 5 + 1 = 8.
    int size = deadlockItems.length + threadItems.length;
    if (tutor != null)
      size++;
    // may be no lock because VM is wrongly configured
    if (mm_locks.size() == 0)
    {
      size++;
    }
    Object[] children = new Object[size];
    int pos = 0;

    if (mm_locks.size() == 0)
    {
      children[pos] = new MessageData("Advise: No lock have been found - please start the VM with -XX:+JavaMonitorsInStackTrace");
      pos++;
    }
    System.arraycopy(deadlockItems, 0, children, pos, deadlockItems.length);
    pos += deadlockItems.length;

    if (tutor != null)
    {
      children[pos] = tutor;
      pos++;
    }
    System.arraycopy(threadItems, 0, children, pos, threadItems.length);
    pos += threadItems.length;

    return new ChildList(children);
  }

  public Object[] getSortedLocks()
  {
    Collection collection = mm_locks.values();

    Lock[] locks = new Lock[collection.size()];
    collection.toArray(locks);
    Arrays.sort(locks, 0, locks.length, new Lock.LockComparator());
    return locks;
  }

  /**
   * Built once on first use and then reused, so locks added after that are not reflected in it.
   */
  private OrphanLocksTutor mm_tutor;

  /**
   * On the first call, collects every lock whose isOrphan is true into the cached tutor; a null
   * result means no orphan lock was found.
   */
  public OrphanLocksTutor getOrphanLocksTutor()
  {
    if (mm_tutor == null)
    {
      mm_tutor = new OrphanLocksTutor();
      Collection collection = mm_locks.values();
      Iterator iter = collection.iterator();
      while (iter.hasNext())
      {
        Lock lock = (Lock)iter.next();
        if (lock.isOrphan())
          mm_tutor.addOrphanLock(lock);
      }
    }
    // do not display an empty tutor
    if (mm_tutor.getNbOrphanLocks() > 0)
      return mm_tutor;
    else
      return null;
  }

  public Object[] getThreadsSortByWeight()
  {
    Object[] threads = mm_threads.toArray();
    // Sorts a copy, leaving mm_threads in read order.
    Arrays.sort(threads, 0, threads.length, new Thread.ThreadComparator(Thread.ThreadComparator.BY_WEIGHT));
    return threads;
  }

  public Object[] getThreads()
  {
    Object[] threads = mm_threads.toArray();
    Arrays.sort(threads, 0, threads.length, new Thread.ThreadComparator(Thread.ThreadComparator.BY_NAME));
    return threads;
  }

  public Object getParent()
  {
    return null;
  }

  public boolean hasChildren(Aspect aspect)
  {
    return true;
  }

  public String getLabel()
  {
    return "Thread Dump #" + mm_order;
  }

  public String getImageName()
  {
    return "pointer";
  }

  public boolean isExpanded()
  {
    return true;
  }

  public int getLineLocation()
  {
    return mm_lineNumber;
  }

  //  COUNTERS
  //////////////////////
  HashMap mm_counters = new HashMap();
  /**
   * Registers every counter under its constant name with value 0; the last argument becomes the
   * state returned by getState.
   */
  void initCounters()
  {
    Counter counter = new Counter(COUNTER_DEADLOCKS, "Dead Locks", "deadlock", 0);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_DEADLOCKED, "Threads Involved in Dead Locks", "deadlocked", 32);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_THREADS, "Threads", "thread", 31);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_WAITING_TO_LOCK, "Threads - waiting to lock", "waitingforlock", 16);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_WAITING_ON_LOCK, "Threads (idle) - waiting on lock", "waiting", 4);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_WAITING_ON_LOCKING_LOCK, "Threads - waiting on lock", "waitingonlock", 8);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_SLEEPING, "Threads (idle) - sleeping", "sleeping", 2);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_RUNNABLE, "Runnable Threads", "running", 1);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_BOTTLENECK, "Threads Responsible for Bottlenecks", "runningbadguy", 64);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_LOCKS, "Locks", "lock", 0);
    mm_counters.put(counter.getName(), counter);
    counter = new Counter(COUNTER_ORPHAN_LOCKS, "Orphan Locks", "lock", 0);
    mm_counters.put(counter.getName(), counter);
  }

  /**
   * Named statistic of the enclosing dump with a title and an image name. As an inner class, its
   * getThreadDumpIndex reads the enclosing dump's order.
   */
  public class Counter
  {
    private int mm_value = 0;
    private String mm_name;
    private String mm_title;
    private String mm_image;
    int mm_state;

    Counter(String name, String title, String image, int state)
    {
      mm_name = name;
      mm_title = title;
      mm_image = image;
      mm_state = state;
    }

    void increment()
    {
      mm_value++;
    }

    void reset()
    {
      mm_value = 0;
    }

    public int getValue()
    {
      return mm_value;
    }

    public String getName()
    {
      return mm_name;
    }

    public String getTitle()
    {
      return mm_title;
    }

    public String toString()
    {
      return mm_title + ": " + mm_value;
    }

    public void setValue(int value)
    {
      mm_value = value;
    }

    public String getImage()
    {
      return mm_image;
    }

    public String getValueAsString()
    {
      return "" + mm_value;
    }

    public int getState()
    {
      return mm_state;
    }

    public int getThreadDumpIndex()
    {
      return mm_order;
    }
  }

  public Collection getCounterValues()
  {
    return mm_counters.values();
  }

  /**
   * Must run after scan: it reads the threads, the locks and mm_deadlockDetected as scan left
   * them, and calls validate on each thread before reading its state.
   */
  public void afterScan()
  {
    // Threads and thread states
    //////////////////////////////
    setCounter(COUNTER_THREADS, mm_threads.size());
    setCounter(COUNTER_LOCKS, mm_locks.size());

    // Then build out TUTOR
    OrphanLocksTutor tutor = getOrphanLocksTutor();
    // Without a tutor the orphan-lock counter keeps its initial 0.
    if (tutor != null)
      setCounter(COUNTER_ORPHAN_LOCKS, tutor.getNbOrphanLocks());

    setCounter(COUNTER_DEADLOCKS, mm_deadlockDetected);

    int sleeping = 0;
    int waitingToLock = 0;
    int waitingOnLock = 0;
    int waitingOnLockingLock = 0;

    int runnable = 0;
    int bottlenecks = 0;
    int deadLocked = 0;
    // Each non-null thread lands in exactly one state counter, taking the first match in the order
    // sleeping, waiting to lock, waiting on lock, waiting on a locking lock, else runnable. A
    // thread both sleeping and waiting to lock counts only as sleeping. Deadlock involvement is
    // counted separately, so a deadlocked thread also adds to one state counter.
    for (int i = 0; i < mm_threads.size(); i++)
    {
      Thread thread = (Thread)mm_threads.get(i);
      if (thread != null)
      {
        thread.validate();
        if (thread.isDeadLocked())
          deadLocked++;
        // One thread may have different states
        if (thread.isSleeping())
        {
          sleeping++;
        }
        else if (thread.isWaitingToLock())
        {
          waitingToLock++;
        }
        else if (thread.isWaitingOnLock())
        {
          waitingOnLock++;
        }
        else if (thread.isWaitingOnLockingLock())
        {
          waitingOnLockingLock++;
        }
        else
        {
          runnable++;
          // Only runnable threads with weight above BOTTLENECK (10000) count as bottlenecks. A
          // weight of exactly 10000 does not.
          if (thread.getWeight() > Thread.BOTTLENECK)
            bottlenecks++;
        }
      }
    }
    setCounter(COUNTER_SLEEPING, sleeping);
    setCounter(COUNTER_WAITING_TO_LOCK, waitingToLock);
    setCounter(COUNTER_WAITING_ON_LOCK, waitingOnLock);
    setCounter(COUNTER_WAITING_ON_LOCKING_LOCK, waitingOnLockingLock);
    setCounter(COUNTER_RUNNABLE, runnable);
    setCounter(COUNTER_BOTTLENECK, bottlenecks);
    setCounter(COUNTER_DEADLOCKED, deadLocked);
  }

  /**
   * Unknown names raise IllegalStateException, whereas getCounterValue returns -1 and getCounter
   * returns null for them.
   */
  public void setCounter(String counterName, int value)
  {
    Counter counter = (Counter)mm_counters.get(counterName);
    if (counter == null)
    {
      throw new IllegalStateException("Counter " + counterName + " does not exist");
    }
    counter.setValue(value);
  }

  public int getCounterValue(String counterName)
  {
    Counter counter = (Counter)mm_counters.get(counterName);
    if (counter == null)
    {
      return -1;
    }
    return counter.getValue();
  }

  /**
   * Appends matches to result by passing the request to each thread in read order.
   */
  public void search(SearchRequest searchRequest, List result)
  {
    // recurse
    Iterator iter = mm_threads.iterator();
    while (iter.hasNext())
    {
      Thread thread = (Thread)iter.next();
      thread.search(searchRequest, result);
    }
  }

  public Counter getCounter(String counterName)
  {
    return (Counter)mm_counters.get(counterName);
  }

}
