/*
 * Builds the editor's search page and runs its searches. The left side of a horizontal sash holds
 * the criteria controls above a results table, and the right side holds a StacktracePane. Enter in
 * either text field, the Search button and the public search methods all go through doSearch.
 * doSearch reads the widgets and mm_stateFilter, sends a SearchRequest to the editor's document,
 * and refills the table. Selecting a row passes that thread's stacktrace to the pane, and
 * double-clicking asks the editor to show the thread. createControls must run before show,
 * doSearch or search, because they use the widgets it creates.
 */
package com.cr.lockness.editors;

import com.cr.lockness.LocknessPlugin;
import com.cr.lockness.tda.IChildList;
import com.cr.lockness.tda.IStructuredData;
import com.cr.lockness.tda.SearchRequest;
import com.cr.lockness.tda.SearchResult;
import com.cr.lockness.tda.ThreadDump;
import com.cr.lockness.tda.ThreadDumpReport;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SearchPane {
	private Composite mm_parent;
	StacktracePane mm_stacktracePane;
	MultiPageEditor mm_editor;
	Button mm_caseSensitive;
	private Combo mm_selector;
	private KeyListener mm_keyListener;
	private Text mm_textInThreadName;
	Text mm_textInStacktrace;
	TableViewer mm_tableViewer;
	/**
	 * Passed unchanged into SearchRequest; 0 means no state filter. Enter and the Search button
	 * reset it to 0, so only the four-argument search sets another value.
	 */
	int mm_stateFilter;

	/**
	 * The listener is built here, before any widget exists, and is later attached to both text
	 * fields.
	 */
	public SearchPane(MultiPageEditor editor) {
		mm_editor = editor;
		mm_keyListener = new KeyListener() {
			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				// Enter key starts a search without state filter
				if (e.keyCode == SWT.CR) {
					mm_stateFilter = 0;
					doSearch();
				}
			}
		};
	}

	/**
	 * Replaces the "Loading ..." placeholder once a document exists; with no document the combo
	 * keeps it.
	 */
	protected void show() {
		if (mm_editor.getDocument() != null) {
			// create list of thread dump names
			IChildList children = mm_editor.getDocument().getChildren(IStructuredData.ASPECT_DEFAULT);
			// doSearch passes the combo index unchanged to SearchRequest, so slot 0 holds the
			// all-dumps label and dump i sits at i + 1; for example, 3 dumps give 4 entries, with
			// "Thread Dump #3" at index 3.
			String[] names = new String[children.size() + 1];
			if (children.size() != 0) {
				names[0] = "All Thread Dumps  ";
				for (int i = 0; i < children.size(); i++) {
					names[i + 1] = new StringBuffer("Thread Dump #").append(i + 1).toString();
				}
			} else {
				// With no dumps the array has one slot, which gets this label instead.
				names[0] = "No Thread Dump  ";
			}

			mm_selector.setItems(names);
			mm_selector.select(0);
		}
	}

	public void createControls(Composite parent) {
		// Kept so updateSearchResults can reach the Display for the row-shading colour.
		mm_parent = parent;
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		GridData data = new GridData(GridData.FILL_BOTH);
		sash.setLayoutData(data);

		Composite leftHandComposite = new Composite(sash, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		leftHandComposite.setLayout(layout);

		Group searchSelectionGroup = Helper.createSmallGroup(leftHandComposite, "Search Selection");
		createSearchSelectionControls(searchSelectionGroup);

		Group searchResultGroup = Helper.createGroup(leftHandComposite, "Search Results");
		createSearchResultControls(searchResultGroup);

		Group groupDescription = Helper.createGroup(sash, "Details");
		mm_stacktracePane = new StacktracePane(mm_editor);
		mm_stacktracePane.createControls(groupDescription);
	}

	private void createSearchOptionControls(Composite composite) {
		Label label = new Label(composite, 33);
		label.setText("Options: ");
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		label.setLayoutData(data);

		Button button = new Button(composite, SWT.CHECK);
		button.setText("Case Sensitive");
		data = new GridData();
		data.widthHint = 150;
		button.setLayoutData(data);
		mm_caseSensitive = button;
	}

	public void createSearchSelectionControls(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
		composite.setLayoutData(data);
		composite.setLayout(layout);

		createThreadDumpSelector(composite);
		createSearchInThreadNameInput(composite);
		createSearchInStacktraceInput(composite);
		createSearchOptionControls(composite);
		createBackHomeButton(composite);
		createSearchButton(composite);
	}

	public void createSearchInThreadNameInput(Composite parent) {
		Label label = new Label(parent, 33);
		label.setText("Find in Thread Headers: ");
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		label.setLayoutData(data);

		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		data = new GridData();
		data.widthHint = 300;
		text.setLayoutData(data);
		text.addKeyListener(mm_keyListener);
		mm_textInThreadName = text;
	}

	public void createSearchInStacktraceInput(Composite parent) {
		Label label = new Label(parent, 33);
		label.setText("Find in Stacktraces: ");
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		label.setLayoutData(data);

		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		data = new GridData();
		data.widthHint = 300;
		text.setLayoutData(data);
		text.addKeyListener(mm_keyListener);
		mm_textInStacktrace = text;
	}

	public void createThreadDumpSelector(Composite parent) {
		Label label = new Label(parent, 33);
		label.setText("Thread Dump: ");
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		label.setLayoutData(data);

		String[] listNames = { "Loading ..." };
		mm_selector = new Combo(parent, SWT.READ_ONLY);
		mm_selector.setItems(listNames);
		mm_selector.select(0);
	}

	void createBackHomeButton(Composite toolbar) {
		Button backHomeButton = new Button(toolbar, SWT.PUSH);
		backHomeButton.setText("Back Home");
		GridData data = new GridData();
		data.widthHint = 100;
		backHomeButton.setLayoutData(data);
		backHomeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mm_editor.backHome();
			}
		});
	}

	void createSearchButton(Composite toolbar) {
		Button searchButton = new Button(toolbar, SWT.PUSH);
		searchButton.setText("Search");
		GridData data = new GridData();
		data.widthHint = 100;
		searchButton.setLayoutData(data);
		searchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mm_stateFilter = 0;
				doSearch();
			}
		});
	}

	/**
	 * Any exception from reading widgets or searching goes to the plugin's handler, so a failed
	 * search leaves the page usable.
	 */
	final void doSearch() {
		try {
			String textInThreadName = mm_textInThreadName.getText().trim();
			String textInStacktrace = mm_textInStacktrace.getText().trim();

			// With no state filter and both fields blank, nothing is searched and the table is
			// simply cleared.
			if (mm_stateFilter == 0
					&& (textInThreadName == null || textInThreadName.length() == 0)
					&& (textInStacktrace == null || textInStacktrace.length() == 0)) {
				updateSearchResults(null);
			} else {
				ThreadDumpReport document = mm_editor.getDocument();
				if (document == null) {
					Helper.sorry("Could not find any Thread Dump!");
				} else {
					boolean caseSensitive = mm_caseSensitive.getSelection();
					int index = mm_selector.getSelectionIndex();

					SearchRequest sr = new SearchRequest(index, textInThreadName,
							textInStacktrace, caseSensitive, mm_stateFilter);
					Object[] result = document.search(sr);
					// An empty result still falls through, so the detail pane and the table are
					// both cleared.
					if (result.length == 0) {
						Helper.sorry("Text not found!");
					}
					// Clears the detail pane so it does not keep showing a stacktrace from the old
					// result list.
					updateStacktraceViewer();
					updateSearchResults(result);
				}
			}
		} catch (Exception e) {
			LocknessPlugin.handleException(e);
		}
	}

	private void updateSearchResults(Object[] result) {
		// Always cleared first, so a null result leaves an empty table.
		mm_tableViewer.getTable().removeAll();
		
		if (result != null) {
			ThreadDump previousOne = null;
			// Starts true and flips at the first thread dump, so the first group is unshaded. For
			// example, results from dumps A, A, B, C leave the A rows plain, shade B and leave C
			// plain.
			boolean shaded = true;
			
			for (int i = 0; i < result.length; i++) {
				SearchResult sr = (SearchResult) result[i];
				Object o = sr.getObjectFound();
				String[] values = convObjectToStringArray(sr);
				
				if (o instanceof com.cr.lockness.tda.Thread) {
					ThreadDump threadDump = ((com.cr.lockness.tda.Thread) o).getThreadDump();
					
					// alternate the row background per thread dump
					if (threadDump != previousOne) {
						previousOne = threadDump;
						shaded = !shaded;
					}

					if (values != null) {
						TableItem item = new TableItem(mm_tableViewer.getTable(), SWT.NONE);
						item.setText(values);
						// The thread is stored on the row so the selection and double-click
						// listeners can get it back.
						item.setData(o);
						if (shaded) {
							item.setBackground(mm_parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
						}
						// One image per column: the dump's own image, a generic thread image and
						// the thread's state-specific image.
						item.setImage(new Image[] {
								Helper.getImage(threadDump.getImageName()),
								Helper.getImage("thread"),
							Helper.getImage(((com.cr.lockness.tda.Thread) o).getImageName()) });
					}
					
				} else {
					System.err.println("Unknown object type in search results");
				}
			}
		}
		
	}

	/**
	 * Returns the three column texts in the order addColumns creates the columns; for anything but
	 * a Thread it returns null.
	 */
	private String[] convObjectToStringArray(SearchResult sr) {
		Object o = sr.getObjectFound();
		if (o instanceof com.cr.lockness.tda.Thread) {
			com.cr.lockness.tda.Thread data = (com.cr.lockness.tda.Thread) o;
			return new String[] { data.getThreadDump().getLabel(),
					data.getThreadName(), data.getStateLabel() };
		}
		return null;
	}

	public void createSearchResultControls(Composite parent) {
		GridData data = new GridData(GridData.FILL_BOTH);
		mm_tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL);
		Table table = mm_tableViewer.getTable();
		table.setLayoutData(data);
		addColumns(table);
		mm_tableViewer.getTable().addMouseListener(new MouseListener() {

			public void mouseDown(MouseEvent event) {
			}

			public void mouseUp(MouseEvent event) {
			}

			// With no selection the index is -1, getItem then throws, and the catch passes that to
			// the plugin's handler.
			public void mouseDoubleClick(MouseEvent event) {
				try {
					Table table = mm_tableViewer.getTable();
					int index = table.getSelectionIndex();
					TableItem item = table.getItem(index);
					if (item != null) {
						Object o = item.getData();

						if (o instanceof com.cr.lockness.tda.Thread) {
							mm_editor.showThread((com.cr.lockness.tda.Thread) o);
						}
					}
				} catch (Exception e) {
					LocknessPlugin.handleException(e);
				}
			}
		});

		mm_tableViewer.getTable().addSelectionListener(new SelectionAdapter() {

			// This runs on every selection change, including keyboard moves, not just mouse
			// clicks.
			public void widgetSelected(SelectionEvent event) {
				Table table = mm_tableViewer.getTable();
				int index = table.getSelectionIndex();
				TableItem item = null;
				try {
					item = table.getItem(index);
				} catch (Exception e) {
					LocknessPlugin.handleException(e);
				}
				if (item != null) {
					Object o = item.getData();

					if (o instanceof com.cr.lockness.tda.Thread) {
						// The checkbox is read now, so if it was toggled after the search, the
						// pane gets the current setting rather than the one used for the search.
						boolean caseSensitive = mm_caseSensitive.getSelection();
						String textInStacktrace = mm_textInStacktrace.getText().trim();
						// A blank stacktrace query is passed as null rather than as an empty
						// string.
						if (textInStacktrace.length() == 0) {
							textInStacktrace = null;
						}
						mm_stacktracePane.showStacktrace(item,
								((com.cr.lockness.tda.Thread) o).getStacktrace(),
								textInStacktrace, caseSensitive);
					}
				}
			}
		});
	}

	private void addColumns(Table table) {
		// Widths are in character units: 10, 20 and 10 times Helper.CHAR_SIZE.
		int c = Helper.CHAR_SIZE;
		TableColumn col = new TableColumn(table, SWT.LEFT);
		col.setText("Thread Dump");
		col.setWidth(10 * c);

		col = new TableColumn(table, SWT.LEFT);
		col.setText("Thread Name");
		col.setWidth(20 * c);

		col = new TableColumn(table, SWT.LEFT);
		col.setText("State");
		col.setWidth(10 * c);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);
	}

	/**
	 * Same as the four-argument form with state filter 0.
	 */
	public void search(int index, String inThreadName, String inStacktrace) {
		search(index, inThreadName, inStacktrace, 0);
	}

	/**
	 * Writes the criteria into the widgets before searching, so the page shows what was searched
	 * and later row selections use the same stacktrace text; the index is a combo position as laid
	 * out in show.
	 */
	public void search(int index, String inThreadName, String inStacktrace,
			int stateFilter) {
		mm_selector.select(index);
		mm_textInThreadName.setText(inThreadName);
		mm_textInStacktrace.setText(inStacktrace);
		mm_stateFilter = stateFilter;
		doSearch();
	}

	public void updateStacktraceViewer() {
		// The three-null call clears the pane; doSearch uses this before filling the table.
		mm_stacktracePane.showStacktrace(null, null, null);
	}
}
