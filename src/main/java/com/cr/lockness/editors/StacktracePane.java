package com.cr.lockness.editors;

import com.cr.lockness.LocknessPlugin;
import com.cr.lockness.tda.SmartLine;
import com.cr.lockness.tda.ThreadDump;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Displays a stack trace in a table, line by line.
 * 
 * In addition delivers following features via the table's context menu,
 * which is different for each line:
 *  - Navigate to the Java class and line in a Java editor, if it is a Java trace line
 *  - Counter: Show list of the counted items.
 *  - Search for locks, methods, classes and threads
 *  - Show the counters of a thread dump
 */
public class StacktracePane {

	
// ===========================================================================
//
// Definition    
    
    MultiPageEditor mm_editor; 
    
    
// ===========================================================================
//
// Fields    
    
    /** The parent as a Composite */
    private Composite mm_parent = null;

    /** Table Viewer to show the messages in */
    TableViewer mm_tableViewer = null;
	
    /** Stacktrace, which is visible. */
    private List mm_currentStacktrace = null; 
    
    /** A string which has been searched last. */
    private String mm_stringToHighlight = null;     
    
    /** Case sensitive search last time. */
    private boolean mm_caseSensitive = true;
    
    /**
     * Identifies what the shown stack trace belongs to. showLock passes it on, and thread
     * header navigation expects it to be a TableItem whose data is a Thread. It is null after
     * showCounters, which turns both of those into no-ops.
     */
    private Object mm_objectId;
    
    
    /**
     * Constructor 
     */
	public StacktracePane(MultiPageEditor editor) {
		mm_editor = editor;
	}    // constructor
	
	
	/**
	 * Puts the controls on the parent composite
	 */
	public void createControls (Composite parent) {
	    
	    mm_parent = parent;
		GridData data = new GridData(GridData.FILL_BOTH);
		mm_tableViewer = new TableViewer(mm_parent, SWT.H_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION);
		mm_tableViewer.getTable().setLayoutData(data);    		
		
		
		//--- Double click navigates to class, lock or thread. -------------
		mm_tableViewer.getTable().addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) { 
			    if (mm_tableViewer.getTable().getSelection().length != 0) {
			        // Only the first selected row counts. Double-click navigates for SmartLine
			        // rows only; counter rows need the context menu.
			        navigate(mm_tableViewer.getTable().getSelection()[0].getData());
			    } //if
			}
			public void mouseDown(MouseEvent e) { }
			public void mouseUp(MouseEvent e) 	{ }
		});
		
		// The context menu depends on the table, so it can only be attached once the viewer
		// exists.
		setMenuListener();
		
		
	} // createControls
	

	/**
	 * Shows the Stacktrace in the table. 
	 */
    public void showStacktrace(
            Object objectId,
            List stacktrace, 
    		String stringToHighlight) {
        // Highlighting is case-sensitive unless the four-argument overload is used.
        showStacktrace(objectId, stacktrace, stringToHighlight, true);
    } //showStacktrace
    
	/**
	 * Shows the Stacktrace in the table. 
	 */
    public void showStacktrace(
            Object objectId,
            List stacktrace, 
			String stringToHighlight, 
			boolean caseSensitive) {
        
        mm_objectId = objectId;
		mm_currentStacktrace = stacktrace;
		mm_caseSensitive     = caseSensitive;
		if (caseSensitive == false && stringToHighlight != null) {
			// The search string is upper-cased once here, and each label is upper-cased in
			// convStacktraceToTableItems. Both halves are needed for case-insensitive matching.
			mm_stringToHighlight = stringToHighlight.toUpperCase();
		} else {
			mm_stringToHighlight = stringToHighlight;			
		} //if
			
		TableItem itemToShow;
		// Redraw stays off while rows are rebuilt. The finally block turns it back on even when
		// conversion throws, so the table is never left frozen.
		mm_tableViewer.getTable().setRedraw(false);		
		try {
		 	mm_tableViewer.getTable().removeAll();				 		
	
	 		if (mm_currentStacktrace != null) {
				itemToShow = convStacktraceToTableItems();
				if (itemToShow != null) {
					mm_tableViewer.getTable().showItem(itemToShow);
				}
			} else {
				// This placeholder row carries no data, so double-clicking it and its context menu
				// both do nothing.
				TableItem item = new TableItem(mm_tableViewer.getTable(), SWT.NULL);
				item.setText("Nothing to show - please select a thread or a lock");
				item.setImage(Helper.getImage("pointer"));
			} //if   
	 		
	 		TableColumn[] cols = mm_tableViewer.getTable().getColumns();
			for(int i=0; i<cols.length; i++) {
				 cols[i].pack();
			}
			
		} finally {
		 	mm_tableViewer.getTable().setRedraw(true);
		}
			 	
	} // showStacktrace


	
	

    // Command Handler
	

    /**
     * Action, for when right clicked on an item.
     * 
     * The menuListener looks at the selected item and checks SmartLine 
     * to decide what type of menuItem he has to show on invocation.
     */
    protected void setMenuListener() {
        
        final Table table = mm_tableViewer.getTable();
        
        MenuManager menuMgr = new MenuManager();
        // The menu is rebuilt from the current selection every time it opens. Without this,
        // entries from earlier openings would pile up.
        menuMgr.setRemoveAllWhenShown(true);
        
        IMenuListener menuListener = new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {                            
                
                if (table.getSelectionCount() > 0) {
                    Object data = mm_tableViewer.getTable()
                    		.getSelection()[0].getData();   
                    if (data instanceof ThreadDump.Counter) {                                     
                        final ThreadDump.Counter counter 
                            = (ThreadDump.Counter)data;                                            
                        Action action = new Action("Show list") {
                            public void run() {
                                showList();
                            } //run
                            private void showList() {
                                int idx = counter.getThreadDumpIndex();
                                int state = counter.getState();
                                if (state != 0) {
                                    mm_editor.triggerSearch(idx, state);
                                } //if
                            } //showList()
                        }; 
                        manager.add(action);
                        // The list is offered only for a counter with a nonzero state and a
                        // nonzero value. showList checks the state again before searching.
                        if ((counter.getState() == 0) || (counter.getValue() == 0)) {
                            action.setEnabled(false);
                        } // if
                    } else if (data instanceof SmartLine) { 
                        final SmartLine smartLine = (SmartLine)data;
                        Action actionGotoJava = new Action("Open Java Class") {
                            public void run() {
                                navigate(smartLine);                                
                            }
                        }; 
                        manager.add(actionGotoJava);
                        
                        // Lock lines carry a lock address. They cannot open a Java class but can
                        // be located and searched by that address.
                        if (smartLine.getType() == SmartLine.TYPE_LOCK_INFO) {     
                            actionGotoJava.setEnabled(false);
                            
                            manager.add(new Separator());                            
                            Action action = new Action("Locate Lock in Thread Dump Hierarchy") {
                                public void run() { 
                                    navigate(smartLine);
                                } //run
                            }; 
                            manager.add(action);                  
                            
                            
                            action = new Action("Locate Lock in Text Editor") {
                                public void run() {
                                    gotoLine(smartLine);                                    
                                }
                            }; 
                            manager.add(action);                  
                            
                            manager.add(new Separator());                            
                            action = new Action("Search Lock in Thread Dump") {
                                public void run() {
                                    String text = smartLine.extractLockAddress();
                                    if (text != null) {
                                        mm_editor.triggerSearchInStacktrace(text);
                                    }
                                } //run
                            }; 
                            manager.add(action);  
                            
                        } //if
                        else if (smartLine.getType() == SmartLine.TYPE_TRACE_INFO) { 
                            actionGotoJava.setEnabled(true);
                            
                            manager.add(new Separator());                            
                            Action action = new Action("Locate in Text Editor") {
                                public void run() { 
                                    gotoLine(smartLine);                                    
                                } //run
                            }; 
                            manager.add(action);                            
                            
                            manager.add(new Separator());                            
                            action = new Action("Search Method in Thread Dump") {
                                public void run() {
                                    String text = smartLine.extractMethodName();
                                    if (text != null) {
                                        mm_editor.triggerSearchInStacktrace(text);
                                    }
                                } //run
                            }; 
                            manager.add(action); 

                            action = new Action("Search Class in Thread Dump") {
                                public void run() {
                                    String text = smartLine.extractClassName();
                                    if (text != null) {
                                        mm_editor.triggerSearchInStacktrace(text);
                                    }
                                } //run
                            }; 
                            manager.add(action); 
                            
                        } //if
                        else if (smartLine.getType() == SmartLine.TYPE_THREAD_HEADER) {
                        	
                            actionGotoJava.setEnabled(false);
                            
                            manager.add(new Separator());
                            Action action = new Action("Locate in Text Editor") {
                                public void run() { 
                                	mm_editor.gotoLine(smartLine.getLineNumber());

                                } //run
                            }; 
                            manager.add(action);                            

                            manager.add(new Separator());                                                        
                            action = new Action("Search this Thread in all Thread Dumps") {
                                public void run() { 
                                	String text = smartLine.getThreadName();
                                	if (text != null) {
                                		mm_editor.triggerSearchInAllThreadDumps(text);
                                	}

                                } //run
                            }; 
                            manager.add(action);   
                            
                        } else {
                            // Any other line type gets only the disabled "Open Java Class" entry.
                            actionGotoJava.setEnabled(false);
                        } //  if  
                        
                    } //if
                } //if               
                
            } //menuAboutToShow
        }; //IMenuListener
        
        menuMgr.addMenuListener(menuListener);
        Menu menu = menuMgr.createContextMenu(table);
        table.setMenu(menu);
        
        
    } // setMenuListener
    
    
   	/**
	 * Navigates to the selected item. 
	 */
	protected void navigate(Object object)  {
	    if (object instanceof SmartLine) {
	    	navigate((SmartLine)object);
	    }
	} //navigate
	
	protected void navigate(SmartLine smartLine) {
        try {                        
            String className;
            // Only header, trace and lock lines navigate; other types are ignored. Exceptions
            // are reported, not thrown, because this runs from UI events.
            if (smartLine.getType() == SmartLine.TYPE_TRACE_INFO) {
                className = smartLine.extractClassName();
                int lineNoInClass = smartLine.extractJavaLineNumber();
                navigateToJavaClass(className, lineNoInClass);
            } else if (smartLine.getType() == SmartLine.TYPE_LOCK_INFO){  
                String lockAddress 
                = smartLine.extractLockAddress();
                if (lockAddress != null) {
                    showLock(lockAddress); 
                } //if
            } else if (smartLine.getType() == SmartLine.TYPE_THREAD_HEADER){
            	try {
                	// Only an objectId that is a TableItem holding a Thread leads anywhere. Any
                	// other value leaves the click without effect.
                	Object o = mm_objectId;
                	if (o instanceof TableItem) {
                		o = ((TableItem)o).getData();
                		if (o instanceof com.cr.lockness.tda.Thread) {
                			mm_editor.showThread((com.cr.lockness.tda.Thread)o);
                		} //if
                	} //if
                } catch (Exception e) {
                	LocknessPlugin.handleException(e);                    	
                } //try
            } //if
        } catch (Exception e) {
            LocknessPlugin.handleException(e);
        } //try             
    } //navigate                
    
    final void gotoLine(SmartLine smartLine) {
        if (smartLine != null) {
        	mm_editor.gotoLine(smartLine.getLineNumber());
        } //if
    } //gotoLine
        	
	/**
	 * Shows the lock with the given address in the Editor-Page
	 * that corresponds to the objectId that this stacktrace 
	 * should represent.
	 */
	public void showLock(String lockAddress) {
	    // With no objectId, as after showCounters, there is no page to show the lock in, so
	    // nothing happens.
	    if (mm_objectId != null) {
	        mm_editor.showLock(mm_objectId, lockAddress);	        
	    }
	}
	
	/**
	 * Opens the file for the given class in the Java Editor.
	 * Sets the cursor into the selected line
	 */
	public static void navigateToJavaClass(String className, int lineNo) {
	    IType type 
	        = null;
	    List projects
	        = getOpenProjects();
	    if (projects.size() == 0) {
			Helper.sorry("Open Java Class", "Could not find any Java Project in this workspace");
			return;
	    }
	    
	    // Projects are tried in workspace order, and the first project that resolves the class
	    // wins.
	    for (int i=0; i<projects.size(); i++) {
		    IProject project 
		        = (IProject)projects.get(i);		    
		    IJavaProject javaProject 
		        = JavaCore.create(project);
		    type 
		        = getType(javaProject, className);
		    if (type != null) {
		        break;
		    }		    
	    } //for
	    
	    if (type != null) {
	        ITextEditor textEditor 
	            = openInEditor(type);
			if (textEditor == null)         // could not open an editor
				return;				
			IDocument document 
				= textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
			boolean found = true;
			try {
				// Stack trace line numbers are 1-based and IDocument lines are 0-based: frame line
				// 42 selects document line 41. Line 0, or a line past the end, raises
				// BadLocationException and falls back to the top of the file.
				textEditor.selectAndReveal(
						document.getLineOffset(lineNo - 1), 
						document.getLineLength(lineNo - 1));
			} catch (BadLocationException e) {
				found = false;
			}
			if (!found) {
				textEditor.selectAndReveal(0, 0);
			} //if				
	    } else {
			Helper.sorry("Open Java Class", 
			        new StringBuffer("Could not find the class ")
			            .append(className)
			            .append(".")
			            .append("\nPlease make sure the corresponding Java Project is open.")
			            .toString());
	    } // if					
	} //navigateToJavaClass
	
	static public List getOpenProjects() {
		List retVal = new ArrayList();
	    try {
	        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		    IResource[] children = root.members();		    
	        for(int i=0; i<children.length; i++) {
		        IResource child = children[i]; 
		        IProject iProject;
		        if (child instanceof IProject) {
		        	iProject = (IProject)child;
		        } else {
			        // Workspace members that are not IProject instances themselves are adapted.
		        	iProject 
		        		= child.getAdapter(IProject.class);
		        } //if
		        if (iProject != null) { 
		        	// Only open projects are returned, since a closed project's contents cannot be
		        	// resolved.
		        	if (iProject.isOpen()) {
	        	    	retVal.add(iProject);		        	
	        	    } //if
		        } //if
		    } //for	
	    } catch (Exception e) {
	        // On failure, the projects collected so far are returned, possibly none. The caller
	        // reports an empty list as "no Java project".
	        LocknessPlugin.handleException(e);		        
	    } //try
		return retVal;
	} //getOpenProjects
	
	static public IType getType(
		IJavaProject javaProject,
		String className) {
	    if ((javaProject == null) || (className == null)) {
	        return null;
	    }
	    
		// A dotted class name becomes a source path: "com.a.B" is looked up as "com/a/B.java".
		// Lookup failures are swallowed and yield null, which the caller reports as "class not
		// found".
		String classNameWExtension 
			= new StringBuffer(className.replace('.', '/')).append(".java").toString();
		IJavaElement element = null;
		try {
			element = javaProject.findElement(new Path(classNameWExtension));
		} catch (JavaModelException e) {
		} // try

		IType resType = null;
		if (element instanceof ICompilationUnit) {
			String simpleClassName 
				= Signature.getSimpleName(className);
			// For a source file the type is picked by its simple name, here "B".
			resType = ((ICompilationUnit) element).getType(simpleClassName);
		} else if (element instanceof IClassFile) {
			resType = ((IClassFile) element).getType();
		} //if	
		return resType;
	} //getType
	
	/**
	 * Opens a Java Class in the Java Editor.
	 */
	static protected ITextEditor openInEditor(IJavaElement javaElement) {
		IEditorPart editor = null;
		
		if (javaElement == null || !javaElement.exists()) {
			// Display.getCurrent() is non-null only on the UI thread, so this must be called from
			// there. A missing element or a non-text editor gives a beep and null.
			Display.getCurrent().beep();
			return null;
		} //if

		try {
			editor = EditorUtility.openInEditor(javaElement, false);
		} catch (CoreException e) {
			// A failure to open returns null without a beep. The caller then simply does nothing.
			return null;
		} //try

		if (!(editor instanceof ITextEditor)) {
			Display.getCurrent().beep();
			return null;
		} //if

		return (ITextEditor) editor;
	} //openInEditor

	
	/**
	 * Converts the list of SmartLines in the current stacktrace into 
	 * TableItems and sets foreground and background colors and an icon
	 * for each line.
	 * 
	 * Highlights all lines that contain the string to highlight.
	 *
	 * @return the TableItem that should be scrolled into focus.
	 */
	protected TableItem convStacktraceToTableItems() {
		
		TableItem itemToShow = null;
		Table table       = mm_tableViewer.getTable();
		table.removeAll();
		
		List trace = mm_currentStacktrace;
		// The list must be non-empty and start with a thread header line. An empty list fails in
		// get(0), and any other first line raises IllegalStateException; showStacktrace's finally
		// still re-enables redraw.
		SmartLine line = (SmartLine)trace.get(0);
		if (line.getType() != SmartLine.TYPE_THREAD_HEADER) {
			// This construct can only accept starting lines
			throw new IllegalStateException("Could not find the Thread Header");
		} //if
		
		// First line must be a title line
		TableItem item = new TableItem(table, SWT.NULL);
		item.setText(line.getLine());
		item.setImage(Helper.getImage("thread"));
		item.setData(line);
		
		if (trace.size() > 1) {
			for (int i = 1; i < trace.size(); i++) {
				line = (SmartLine) trace.get(i);
				String itemLabel = line.getLine();			
				int lineType          = line.getType();
	
				item = new TableItem(table, SWT.NULL);
				item.setText(itemLabel);
				item.setData(line);
				
				//--- Frame the line ----------------------------------------------
				if (lineType == SmartLine.TYPE_LOCK_INFO) {
				    // Lock lines that are held, waited on, or waited for are framed blue on white.
				    // The highlight code below relies on that white background.
				    if (line.isLocked() || line.isWaitingOn() || line.isWaitingToLock()) {		  
					item.setBackground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					item.setForeground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
				    } //if				    			
				} //if
				//-----------------------------------------------------------------			
				
				if (lineType != SmartLine.TYPE_BLANK_LINE) {
					//--- Image for each line -------------------------------------
					if (lineType == SmartLine.TYPE_TRACE_INFO) {
					    item.setImage(Helper.getImage("traceline"));
				    } else if (lineType == SmartLine.TYPE_LOCK_INFO) {
				        if (line.isLocked()) {
				            item.setImage(Helper.getImage("lock"));		            
				        } else if (line.isWaitingOn()) {
				        	item.setImage(Helper.getImage("lock"));			            
				        } else if (line.isWaitingToLock()) {
				        	item.setImage(Helper.getImage("lock"));			            
				        } else {
				            item.setImage(Helper.getImagePointer());
				        } //if
				    } else {
		                item.setImage(Helper.getImagePointer());
				    } //if
					//--------------------------------------------------------------

					//--- Highlight searched lines --------------------------------				
					if (mm_stringToHighlight != null) {
						if (mm_caseSensitive == false) {
							itemLabel = itemLabel.toUpperCase();
						} //if
						// Case-insensitive search works because both sides are upper-cased: "lock"
						// is stored as "LOCK", and the label "waiting to lock" becomes "WAITING TO
						// LOCK", which matches. Only non-blank lines, after the header,
						// are ever highlighted.
						if (itemLabel.indexOf(mm_stringToHighlight) != -1) {
							Color cb = item.getBackground();
							Color cf = item.getForeground();
							// Highlighted lock lines that were framed white on blue are inverted
							// by swapping the two colours, so they stay distinct from other hits.
							// Every other match turns white on black.
							if (cb.equals(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE))) {
								item.setForeground(cb);
								item.setBackground(cf);								
							} else {								
								item.setForeground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
								item.setBackground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));								
							} //if
							// Each match overwrites this, so the table scrolls to the last
							// highlighted line, not the first. The result is null when nothing
							// matches.
							itemToShow = item;
						} //if
					} //if
					//--------------------------------------------------------------
				} //if
			} //for i
		} //if   		
		return itemToShow;
	} //convStacktraceToTableItems
	
	/**
	 * Shows the Counter Objects of the given ThreadDump.
	 */
	protected void showCounters(ThreadDump threadDump) {
	    try {
	        // Stack trace state is cleared so that lock navigation and highlighting from a
	        // previous trace cannot apply to the counter view.
	        mm_objectId 			= null;
	        mm_currentStacktrace 	= null; 
	        mm_stringToHighlight 	= null;	        
	        
	    	mm_tableViewer.getTable().removeAll(); 
	        ThreadDump.Counter counter;
	        //--- Special Counters ----------------------------------------------
	        	//--- Deadlock ----------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_DEADLOCKS);
	        	addCounter(counter);                                        
	
	        	//--- Count  ------------------------------------------------------	        	
		        counter = threadDump.getCounter(ThreadDump.COUNTER_THREADS); 	 
	        	addCounter(counter);
	        	
	        	//--- Deadlocked --------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_DEADLOCKED);	 
	        	addCounter(counter);
	        	
	        	//-----------------------------------------------------------------
	        
	        //--- Show standard counters ----------------------------------------
	        	
	        	//--- WaitingToLock -------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_WAITING_TO_LOCK);	                                                      
	        	addCounter(counter);
	        	//-------------------------------------------------------------------
	        	
	        	//--- WaitingOnLockingLock ------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_WAITING_ON_LOCKING_LOCK);	                                                      
	        	addCounter(counter);
	        	//-------------------------------------------------------------------
	        	
	        	//--- Runnable ------------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_RUNNABLE);	                                                      
	        	addCounter(counter);
	        	//-------------------------------------------------------------------
	        	
	        	//--- Bottleneck ----------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_BOTTLENECK);	                                                      
	        	addCounter(counter);
	        	//-------------------------------------------------------------------
			    
	        	//--- WaitingOnLock -------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_WAITING_ON_LOCK);	                                                      
	        	addCounter(counter);
	        	//-------------------------------------------------------------------

	        	//--- Sleeping ------------------------------------------------------
        	    counter = threadDump.getCounter(ThreadDump.COUNTER_SLEEPING);	                                                      
	        	addCounter(counter);
	        	//-------------------------------------------------------------------

	        	//--- Locks ---------------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_LOCKS);                                                      
	        	addCounter(counter);	
	        	//-------------------------------------------------------------------			        

	        	//--- Orphan Locks --------------------------------------------------
	        	counter = threadDump.getCounter(ThreadDump.COUNTER_ORPHAN_LOCKS);                                                      
	        	addCounter(counter);
	        	//-------------------------------------------------------------------
	        	
	        //-------------------------------------------------------------------	        
	        
	        TableColumn[] cols = mm_tableViewer.getTable().getColumns();
	        for(int i=0; i<cols.length; i++) {
	            cols[i].pack();
	        } //for
	        
	    } catch (Exception e) {
	        LocknessPlugin.handleException(e);	        
	    } //try
	    
	} //showCounters
	
	/**
	 * Shows the given counter.
	 */
	protected void addCounter(ThreadDump.Counter counter) {
	    
        // The counter must not be null. Its data is stored on the row so that the context menu can
        // offer "Show list".
        TableItem item 
            = new TableItem(mm_tableViewer.getTable(), SWT.NULL);
        item.setText(counter.toString());
        item.setImage(Helper.getImage(counter.getImage()));		
	    item.setData(counter);  
	    
        if (counter.getName().equals(ThreadDump.COUNTER_WAITING_TO_LOCK)) {
            // More than 30 waiting threads gives red, 11 to 30 gives blue, and 10 or fewer keeps
            // the default colours.
            if (counter.getValue() > 30) {
                item.setBackground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_RED));
            	item.setForeground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));                
            } else if (counter.getValue() > 10) {        
                item.setBackground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
            	item.setForeground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));                
            }
        }    
        if (counter.getName().equals(ThreadDump.COUNTER_DEADLOCKS))  {
            // Any deadlock, even one, shows white on black.
            if (counter.getValue() > 0) {
                item.setBackground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            	item.setForeground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));                
            }
        } 
        // Any deadlocked thread, even one, shows white on black.
        if (counter.getName().equals(ThreadDump.COUNTER_DEADLOCKED))  {
            if (counter.getValue() > 0) {
                item.setBackground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            	item.setForeground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));                
            }
        } 
        
	} //addCounter
	
	
} //StacktracePane
