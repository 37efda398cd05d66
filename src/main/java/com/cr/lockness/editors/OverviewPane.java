/*
 * Builds an editor page that shows parsed thread dumps as a tree, with a combo that picks all
 * dumps or one, a hide-idle checkbox, a summary pane and a details pane. Combo index 0 means every
 * dump, and index n means the n-th child of the editor's document. showTree clears the tree and
 * rebuilds it by mutual recursion between buildTree and buildNode, collecting expanded-flagged
 * nodes to reveal afterwards. Tree selections drive the details pane, and showThread and showLock
 * navigate to existing items. createControls must run before any other method, since they all use
 * the widgets it creates.
 */
package com.cr.lockness.editors;

import com.cr.lockness.tda.IChildList;
import com.cr.lockness.tda.IDecoratedData;
import com.cr.lockness.tda.IStructuredData;
import com.cr.lockness.tda.ILineLocationAware;
import com.cr.lockness.tda.Lock;
import com.cr.lockness.tda.Thread;
import com.cr.lockness.tda.ThreadDump;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class OverviewPane
{
	/**
	 * Caps the recursion in buildNode: the counter is incremented once per level, so dump nodes
	 * are depth 1 and a node at depth 11 is not created, nor is anything below it.
	 */
	int MAX_DEPTH = 10;

	Tree mm_tree;
	private SummaryPane mm_summaryPane;
	StacktracePane mm_stacktracePane;
	
	MultiPageEditor mm_editor;
	
	/**
	 * Null while all dumps are shown (index 0); otherwise holds, in build order, the nodes whose
	 * data reports isExpanded(), for expandWorseThreadContentions to reveal.
	 */
	private ArrayList mm_worseThreadContentions = null;
	Combo mm_selector;
	private Button mm_hideIdle;
	/**
	 * Set only by showThread for the duration of a rebuild; buildNode selects the matching node
	 * and clears it, so only the first match is selected.
	 */
	private Thread mm_threadToShow = null;

	public OverviewPane(MultiPageEditor editor)
	{
		mm_editor = editor;
	}

	public void createControls(Composite composite)
	{
		// The horizontal sash holds the selector and tree on the left and the summary and details
		// stack on the right.
		SashForm sash = new SashForm(composite, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite leftHandComposite;
		/* Selector of overview 'Lockness Selector' */
		leftHandComposite = new Composite(sash, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		leftHandComposite.setLayout(layout);
		Group groupSelector = Helper.createSmallGroup(leftHandComposite, "Lockness Selector");
		createSelector(groupSelector);
		createOptionControls(groupSelector);
		
		/* Tree 'Lockness Overview' */
		Group group = Helper.createGroup(leftHandComposite, "Lockness Overview");
		createTree(group);

		/* Summary and StackTrace stacked vertically */
		SashForm sashForm = new SashForm(sash, SWT.VERTICAL);
		Group groupSummary = Helper.createGroup(sashForm, "Lockness Summary");
		createSummary(groupSummary);
		Group groupDescription = Helper.createGroup(sashForm, "Lockness Details");
		mm_stacktracePane = new StacktracePane(mm_editor);
		mm_stacktracePane.createControls(groupDescription);

		
		// The summary gets 30% of the right-hand column's height and the details pane 70%.
		sashForm.setWeights(new int[] { 30, 70 });
		
	}

	protected void createOptionControls(Composite parent)
	{
		Button button = new Button(parent, SWT.CHECK);
		button.setText("Hide Idle Threads");
		button.setSelection(false);
		mm_hideIdle = button;
		
		// The idle filter is applied only while nodes are built, so toggling it rebuilds the tree
		// for the current combo index.
		mm_hideIdle.addSelectionListener(new SelectionAdapter()
		{

 		public void widgetSelected(SelectionEvent e)
		{
			int index = mm_selector.getSelectionIndex();
			showTree(index, null);
		}});		
		
	}

	protected void createSelector(Composite parent)
	{

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		
		composite.setLayout(layout);

		Label label = new Label(composite, 33);
		label.setText("Thread Dump: ");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		// Placeholder entry until show() replaces the items with one entry per dump.
		String [] listNames = new String [1];
		listNames[0] = "Loading ...";
		
		mm_selector = new Combo(composite, SWT.READ_ONLY);
		mm_selector.setItems(listNames);
		mm_selector.select(0);
		GridData gridData = new GridData();
		gridData.widthHint = 180;
		mm_selector.setLayoutData(gridData);
		mm_selector.addSelectionListener(new SelectionAdapter()
		{

		public void widgetSelected(SelectionEvent e)
		{
			int index = mm_selector.getSelectionIndex();
			
			if (index == 0) {
				// Summary
				showTree(0, null);
			} else {
				// Tree
				showTree((index), null);
			}
			// After the rebuild, the details pane shows counters for the chosen dump, or is
			// cleared for the all-dumps view.
			updateStacktraceViewer(index);
		}

	});

	}

	protected void createSummary(Composite parent)
	{
		mm_summaryPane = new SummaryPane(mm_editor);
		mm_summaryPane.createControls(parent);
	}

	protected void createTree(Composite parent)
	{

		mm_tree = new Tree(parent, SWT.BORDER);
		mm_tree.setLayoutData(new GridData(GridData.FILL_BOTH));

		setMenuListener();

		mm_tree.addSelectionListener(new SelectionAdapter()
		{

		public void widgetSelected(SelectionEvent e)
		{
			TreeItem item = null;
			TreeItem [] selection = mm_tree.getSelection();
			// Multiple or empty selections are ignored.
			if (selection.length == 1) {
				item = selection[0];
			}
			if (item == null) {
				return;
			}
			Object o = item.getData();
			String highlight = null;
			// A lock node highlights its address and shows the stack of the thread holding it; if
			// getLockingThread() is not a Thread, the else branch clears the details pane.
			if (o instanceof Lock) {
				highlight = ((Lock)o).getAddress();
				o = ((Lock)o).getLockingThread();
			}
			if (o instanceof Thread) {
				mm_stacktracePane.showStacktrace(item, ((Thread)o).getStacktrace(), highlight);
			}else if (o instanceof ThreadDump) {
				mm_stacktracePane.showCounters((ThreadDump)o);
			}else{
				mm_stacktracePane.showStacktrace(item, null, null);
			}
		}

	});

	}

	protected void show()
	{
		if (mm_editor.getDocument() != null) {
			showSummaryViewer() ;
			IChildList children = mm_editor.getDocument().getChildren(IStructuredData.ASPECT_DEFAULT);
			// One extra slot for the combined entry, e.g. 3 dumps give "All Thread Dumps", "Thread
			// Dump #1" to "#3", matching buildTree's index-1 rule.
			String [] names = new String [children.size()+1];
			if (children.size() != 0) {
				names[0] = "All Thread Dumps  ";
				for (int i = 0 ; i < children.size() ; i++) {
					names[i+1] = new StringBuffer("Thread Dump #").append(i+1).toString();
				}
			}else{
				names[0] = "No Thread Dump  ";
			}
			mm_selector.setItems(names);
			mm_selector.select(0);		
		}
		// Runs even without a document, so the tree then holds only the help items from
		// addComments.
		showTree(0, null) ;
		updateStacktraceViewer(0);
	}

	/**
	 * Only a TreeItem argument is handled: it climbs to the enclosing dump node and selects the
	 * first lock node below it with the given address.
	 */
	public void showLock(Object o, String lockAddress)
	{
		if (o instanceof TreeItem) {

			TreeItem item = (TreeItem) o;

			TreeItem threadDumpItem = searchThreadDumpItem(item);
			if (threadDumpItem != null) {
				searchAndShowLock(threadDumpItem, lockAddress);
			}
		}

	}

	/**
	 * Depth-first pre-order search that returns true to stop at the first match; it only sees
	 * items actually built, so locks cut off by MAX_DEPTH or the idle filter are not found, and
	 * lockAddress must be non-null once a Lock node is reached.
	 */
	private boolean searchAndShowLock(TreeItem item, String lockAddress)
	{
		boolean stop = false;

		if (item.getData() instanceof Lock) {
			if (lockAddress.equals(((Lock) item.getData()).getAddress())) {
				mm_tree.setSelection(new TreeItem[] { item });
				item.setExpanded(true);
				stop = true;
			}
		}
		if (!stop) {
			TreeItem[] children = item.getItems();
			for (int i = 0; i < children.length; i++) {
				TreeItem child = children[i];
				stop = searchAndShowLock(child, lockAddress);
				if (stop) {
					break;
				}
			}
		}

		return stop;
	}

	/**
	 * Walks parent items upward and returns the first one holding a ThreadDump, or null on
	 * reaching a root without one or meeting a disposed item; it casts every item's data to
	 * IStructuredData.
	 */
	private TreeItem searchThreadDumpItem(TreeItem item)
	{
		TreeItem currentItem = item;
		while (currentItem != null) {
			if (currentItem.isDisposed()) {
				currentItem = null;
				break;
			}else {
				IStructuredData data = (IStructuredData) currentItem.getData();
				if (data != null) {
					if (data instanceof ThreadDump) {
						break;
					}
				}
			}
			currentItem = currentItem.getParentItem();
		}
		return currentItem;
	}
	
	protected void showTree(int index, Thread threadToShow) {

		// Redraw is suspended while the tree is rebuilt, and the finally block restores it even if
		// building throws.
		mm_tree.setRedraw(false);
		try {
			mm_tree.removeAll();

			initWorseThreadContentions(index);

			if (mm_editor.getDocument() != null) {
				IStructuredData data = mm_editor.getDocument();
				int counter = 0;
				buildTree(data, counter, index);
			}

			// When a specific thread was selected during the build, skipping the reveal keeps the
			// view on that thread.
			if (threadToShow == null) {
				expandWorseThreadContentions();
			}

			addComments();
		}finally {
			mm_tree.setRedraw(true);
		}

	}

	private void addComments()
	{
		// The help items have no data, so selecting one clears the details pane through the else
		// branch of the tree listener.
		if (mm_tree.getItemCount() == 0) {
			TreeItem item = new TreeItem(mm_tree, SWT.NONE);
			item.setText("Sorry, no Thread Dump found! ");
			item.setImage(Helper.getImage("info"));
			if (mm_editor.getLastException() != null) {
				item = new TreeItem(mm_tree, SWT.NONE);
				item.setText(mm_editor.getLastException());
				item.setImage(Helper.getImage("error"));
			}
			item = new TreeItem(mm_tree, SWT.NONE);
			item.setText("A consistent Thread Dump begins with \"Full thread dump\" and ends with \"VM Thread\".");
			item.setImage(Helper.getImage("advise"));
			item = new TreeItem(mm_tree, SWT.NONE);
			item.setText("Please make sure the Thread Dump output has not been wrapped!");
			item.setImage(Helper.getImage("advise"));		
		}
	}

	private void initWorseThreadContentions(int index)
	{
		if (index != 0) {
			mm_worseThreadContentions = new ArrayList();
		}else{
			mm_worseThreadContentions = null;
		}
	}

	private void expandWorseThreadContentions() {
		if (mm_worseThreadContentions != null) {
			// Iterating backwards makes the first recorded node the last one scrolled to; showing
			// its first child also expands it.
			for (int i = mm_worseThreadContentions.size()-1 ; i >= 0 ; i--) {
				TreeItem item = (TreeItem) mm_worseThreadContentions.get(i);
				mm_tree.showItem(item);
				TreeItem [] items = item.getItems();
				if ((items != null) && (items.length > 0)) {
					mm_tree.showItem(items[0]);
				}
			}
		}
		return;
	}

	protected void showSummaryViewer() {
		List td = null;
		if (mm_editor.getDocument() != null) {
			// A null list goes to the summary when no document is loaded.
			td = mm_editor.getDocument().getThreadDumps();
		}
		mm_summaryPane.showCounters(td);
	}

	protected void updateStacktraceViewer(int index) {
		if (index == 0) {
			mm_stacktracePane.showStacktrace(null, null, null);
		}else{
			boolean ok = false;
			TreeItem [] items = mm_tree.getItems();
			if ((items!= null) && (items.length > 0)) {
				TreeItem item = items[0];
				// In a single-dump view the first root is the chosen dump; if the tree holds only
				// help items the pane is cleared instead.
				if (item.getData() instanceof ThreadDump) {				
					mm_stacktracePane.showCounters((ThreadDump) item.getData());
					ok = true;
				}
			}
			if (!ok) {
				mm_stacktracePane.showStacktrace(null, null, null);			
			}
		}
	}

	protected void buildTree(IStructuredData data, int counter, int index) {
		IChildList children = data.getChildren(IStructuredData.ASPECT_DEFAULT);
		for (int i = 0 ; i < children.size() ; i++) {
			// Index 0 builds every child; otherwise only child index-1, e.g. index 2 builds the
			// second dump.
			if ((index == 0) || ((index-1) == i)) {
				if (children.item(i) instanceof IStructuredData) {
					data = (IStructuredData) children.item(i);
					buildNode(null, data, counter);
				}
			}
		}
		return;
	}

	protected void buildNode(TreeItem parentNode, IStructuredData data, int counter) {

		counter++; 
		// A counter of 0 becomes 1 for dump nodes; each recursive level passes the incremented
		// value on.
		if (counter > MAX_DEPTH) {
			return;
		}
		TreeItem node;
		if (parentNode == null) {
			node = new TreeItem(mm_tree, SWT.NONE);
		}else{
			// Filters apply only below the root level, and a skipped thread drops its whole
			// subtree.
			if (data instanceof Thread) {
				Thread thread = (Thread)data;
				// special hide idle thread
				if (mm_hideIdle.getSelection()) {
					if (thread.isSleeping() || thread.isWaitingOnLock()) {
						return;
					}
				}
				Object grandParent = parentNode.getParentItem();
				// A null grandparent means the parent is a dump node, so threads for which
				// isWaitingOnLockingLock() or isWaitingToLock() is true are left out of the dump's
				// top level only.
				if (grandParent == null) {
					if (thread.isWaitingOnLockingLock()) {
						return; // don't show this ...
					}else if (thread.isWaitingToLock()) {
						return; // don't show this ...
					}
				}
			}
			node = new TreeItem(parentNode, SWT.NONE);
		}
		node.setText(data.getLabel());
		node.setData(data);
		node.setImage(Helper.getImage(data.getImageName()));
		if (data instanceof IDecoratedData) {
			int highlight = ((IDecoratedData)data).getHighlight();
			// A highlight above 1 shows red, exactly 1 shows blue, and 0 or less keeps the default
			// color.
			if (highlight > 1) {
				node.setForeground(node.getDisplay().getSystemColor(SWT.COLOR_RED));
			}else if (highlight == 1) {
				node.setForeground(node.getDisplay().getSystemColor(SWT.COLOR_BLUE));
			}
		}
		if ((mm_worseThreadContentions != null) && (data.isExpanded())) {
			mm_worseThreadContentions.add(node);
		}
		if (data.hasChildren(IStructuredData.ASPECT_DEFAULT)) {
			// Data is set on the node before this call because the overload reads the children
			// from the node's data.
			buildTree(node, counter);
		}
		
		// Compared by identity, since the thread object comes from the same document the tree is
		// built from.
		if ((mm_threadToShow != null) && (data == mm_threadToShow)) {
			// we expand the thread if requested
			mm_tree.setSelection(new TreeItem[] { node });
			node.setExpanded(true);
			mm_stacktracePane.showStacktrace(node, mm_threadToShow.getStacktrace(), null);
			mm_threadToShow  = null;
		}

	}

	/**
	 * Adds each IStructuredData child of the node's data under the node, skipping other child
	 * types.
	 */
	protected void buildTree(TreeItem parentNode, int counter) {

		IChildList children = ((IStructuredData) parentNode.getData()).getChildren(IStructuredData.ASPECT_DEFAULT);
		for (int i = 0 ; i < children.size() ; i++) {
			if (children.item(i) instanceof IStructuredData) {
				IStructuredData data = (IStructuredData) children.item(i);
				buildNode(parentNode, data, counter);
			}
	}

	}

	protected void setMenuListener() {
		// Create menu
        MenuManager menuMgr = new MenuManager();
        // The menu is rebuilt on each opening, so the action always reflects the current
        // selection.
        menuMgr.setRemoveAllWhenShown(true);
        IMenuListener menuListener = new IMenuListener() {
                public void menuAboutToShow(IMenuManager manager) {
                	
                	if (mm_tree.getSelectionCount() > 0) {
                		int line = -1;
                		final Object o = mm_tree.getSelection()[0].getData();
        				if (o instanceof ILineLocationAware) {
        					line = ((ILineLocationAware)o).getLineLocation(); 
        				}        				
        			    Action action = new Action("Locate in Text Editor") { 
        			    	public void run() {
        			    		mm_editor.gotoLine(((ILineLocationAware)o).getLineLocation());
        			    	}        
        			    };
        			    // The action is disabled when the data has no line location, or when it
        			    // reports -1, so run() never casts data that isn't ILineLocationAware.
        			    if (line == -1) {
        			    	action.setEnabled(false);
        			    }
                        manager.add(action);
                	}

                }               
        };
        
        menuMgr.addMenuListener(menuListener);
        Menu menu = menuMgr.createContextMenu(mm_tree);
        mm_tree.setMenu(menu);
	}

	protected void propagateSelection(Object o)
	{
		if (o instanceof ThreadDump) {
			// The dump's order is used directly as the combo index, where 0 is the all-dumps
			// entry.
			int index = ((ThreadDump)o).getOrder();
			mm_selector.select(index);
			if (index == 0) {
				// Summary
				showTree(0, null);
			} else {
				// Tree
				showTree((index), null);
			}
			updateStacktraceViewer(index);
		}
	}

	protected void showThread(Thread thread)
	{
		boolean found  = false;
		int index = thread.getThreadDump().getOrder();
		
		int currentIndex = mm_selector.getSelectionIndex();
		// If the current view already contains the thread's dump, the existing tree is searched;
		// otherwise the combo switches and the tree is rebuilt with mm_threadToShow set, so
		// buildNode selects the thread.
		if ((currentIndex == 0) || (currentIndex == index)) {
			TreeItem threadDumpItem = searchThreadDumpItem(index, thread);
			if (threadDumpItem != null) {
				found = searchAndShowThread(threadDumpItem, thread);
			}
			mm_editor.gotoPage(mm_editor.REPORT_PAGE_INDEX);
			if (!found) {
				// Reported when the thread's node was not built, for instance because the idle
				// filter or MAX_DEPTH excluded it.
				Helper.sorry(new StringBuffer("Could not find thread <").append(thread.getThreadName()).append("> in current hierarchy").toString());
			}
		}else{
			mm_selector.select(index);
			mm_threadToShow = thread;
			try {
				showTree(index, thread);
			} finally{
				//make sure we are reseting ...
				mm_threadToShow = null;
			}
			mm_editor.gotoPage(mm_editor.REPORT_PAGE_INDEX);			
		}
	}

	/**
	 * Matches root items by identity against the dump at position index-1 in the document, so
	 * index must be at least 1 and a document must be loaded.
	 */
	public TreeItem searchThreadDumpItem(int index, Thread thread)
	{
		TreeItem threadDumpItem = null;
		TreeItem[] items = mm_tree.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			if (item.getData() instanceof ThreadDump) {
				if (mm_editor.getDocument().getThreadDumps().get(index-1) == item.getData()) {
					threadDumpItem = item;
					break;
				}
			}
		}
		return threadDumpItem;
	}

	public boolean searchAndShowThread(TreeItem item, Thread thread)
	{
		boolean stop = false;

		// Same depth-first search as searchAndShowLock, but matching the thread by identity and
		// also showing its stack trace.
		if (item.getData() instanceof Thread) {
			if (item.getData() == thread) {
				mm_tree.setSelection(new TreeItem[] { item });
				item.setExpanded(true);
				stop = true;
				mm_stacktracePane.showStacktrace(item, thread.getStacktrace(), null);
			}
		}
		if (!stop) {
			TreeItem[] children = item.getItems();
			for (int i = 0; i < children.length; i++) {
				TreeItem child = children[i];
				stop = searchAndShowThread(child, thread);
				if (stop) {
					break;
				}
			}
		}

		return stop;
	}

	public Combo getSelector() {
		return mm_selector;
	}
	
}
