/*
 * Command-line entry and top-level model for a file holding one or more thread dumps. main reads
 * the arguments. scan then wraps the input in a SmartLineReader and, at each dump-begin line,
 * builds a ThreadDump with the next 1-based order, lets it read its lines and calls afterScan on
 * it. dumpReport writes a header and each dump's report either to stdout or to a file beside the
 * input, chosen by the static -print flag. The list of dumps also backs the tree view and searches
 * over all dumps or one by index.
 */
package com.cr.lockness.tda;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Thread Dump Analyzer entry point
 * 
 * <pre>
 *   java com.cr.lockness.tda.ThreadDumpReport [-print] thread_dump_file
 * </pre>
 * 
 * <li>-print write the result to stdout instead of a report file.
 */

public class ThreadDumpReport implements IStructuredData
{

  private ArrayList mm_threadDumps = new ArrayList();

  /**
   * Static, so -print set by main applies to dumpReport on every instance.
   */
  private static boolean mm_stdout = false;

  public static void main(String[] args)
  {
    // args COULD be -print or file name
    String filename = null;
    // Any argument not starting with a dash is taken as the file name, so the last one wins; dash
    // arguments other than -print are ignored.
    for (int i = 0; i < args.length; i++)
    {
      if ("-print".equals(args[i]))
      {
        mm_stdout = true;
      }
      else if (!args[i].startsWith("-"))
      {
        filename = args[i];
      }
    }
    if (filename == null)
    {
      System.out.println("Please specify at least a file name");
      System.out.println(" -print to redirect the result to stdout!");
      return;
    }

    ThreadDumpReport document = new ThreadDumpReport();
    try
    {
      // scan must finish before dumpReport, which only prints the dumps already collected; any
      // failure is printed and main returns normally.
      document.scan(filename);
      document.dumpReport(filename);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void scan(String fileName) throws Exception
  {
    File file = new File(fileName);
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);

      // The stream is closed in finally even when scanning throws.
      scan(fis);
    }
    finally
    {
      if (fis != null)
        fis.close();
    }

  }

  public void scan(SmartLineReader reader)
  {
    int counter = 0;
    for (;;)
    {
      SmartLine line = reader.readSmartLine();
      if (line == null)
        break;

      // A TYPE_THREAD_DUMP_BEGIN line starts a dump. The counter makes dump orders 1-based,
      // which search relies on when it subtracts 1.
      if (line.getType() == SmartLine.TYPE_THREAD_DUMP_BEGIN)
      { // Yo man is this a thread dump !!!
        counter++;
        ThreadDump threadDump = new ThreadDump(counter, line.getLineNumber());

        threadDump.scan(reader);
        // once per thread dump
        threadDump.afterScan();

        mm_threadDumps.add(threadDump);
      } //END If (threadDump found)
    } //END loop line by line
  }

  public void scan(InputStream is) throws Exception
  {
    // Decodes with the platform default charset through a 1 MB buffer.
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(is), 1024 * 1024);
    SmartLineReader smartReader = new SmartLineReader(reader);

    scan(smartReader);
  }

  public void dumpReport(String fileName) throws Exception
  {
    if (mm_stdout)
    {
      dumpReport(fileName, System.out);
    }
    else
    {
      FileOutputStream fos = null;
      BufferedOutputStream bos = null;

      try
      {
        // For example, input dump.txt gives dump.txt.threadDumpReport.
        File file = new File(fileName + ".threadDumpReport");
        System.out.println("Thread Dump Analyzer result at ==> " + file.getAbsolutePath());
        fos = new FileOutputStream(file);
        bos = new BufferedOutputStream(fos, 65536);
        PrintStream output = new PrintStream(bos);

        dumpReport(fileName, output);
      }
      finally
      {
        // Flushing pushes bytes still held in the 64 KB buffer to the file before the file stream
        // is closed.
        if (bos != null)
          bos.flush();
        if (fos != null)
          fos.close();
      }
    }
  }

  public void dumpReport(String fileName, PrintStream output) throws Exception
  {
    output.println();
    output.println("----------------------");
    output.println(" THREAD DUMP ANALYSER");
    output.println("----------------------");
    output.println("    File:          " + fileName);
    output.println("    #Thread Dumps: " + mm_threadDumps.size());
    output.println();

    for (int i = 0; i < mm_threadDumps.size(); i++)
    {
      ThreadDump threadDump = (ThreadDump)mm_threadDumps.get(i);

      output.println("-----------------");
      // Numbered i + 1, which matches each dump's 1-based order set in scan.
      output.println(" THREAD DUMP #" + (i + 1));
      output.println("-----------------");
      threadDump.dumpReport(output);
    }
  }

  // IStructuredData impl
  /////////////////////////
  public List getThreadDumps()
  {
    // Returns the internal list itself, so changes made by the caller affect this report.
    return mm_threadDumps;
  }

  public IChildList getChildren(Aspect aspect)
  {
    return new ChildList(mm_threadDumps.toArray());
  }

  public Object getParent()
  {
    return null;
  }

  public boolean hasChildren(Aspect aspect)
  {
    if (mm_threadDumps.size() > 0)
      return true;
    else
      return false;
  }

  public String getLabel()
  {
    return "Thread Dump Report";
  }

  public String getImageName()
  {
    return null;
  }

  public boolean isExpanded()
  {
    return true;
  }

  public Object[] search(SearchRequest searchRequest)
  {
    List result = new ArrayList();
    search(searchRequest, result);

    return result.toArray();
  }

  /**
   * Index 0 searches every dump; any other value selects one dump by its 1-based order, and an
   * index outside 1..size makes ArrayList.get throw. Results go into the given list, and the
   * return value is always null.
   */
  public Object[] search(SearchRequest searchRequest, List result)
  {
    // if global request, iterate over children
    if (searchRequest.getThreadDumpIndex() == 0)
    {
      Iterator iter = mm_threadDumps.iterator();
      while (iter.hasNext())
      {
        ThreadDump threadDump = (ThreadDump)iter.next();

        threadDump.search(searchRequest, result);
      }
      return null;
    }
    else
    // specific request to a threaddump
    {
      ThreadDump threadDump = (ThreadDump)mm_threadDumps.get(searchRequest.getThreadDumpIndex() - 1);

      threadDump.search(searchRequest, result);
      return null;
    }
  }
}
