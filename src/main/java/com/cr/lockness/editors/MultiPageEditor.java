package com.cr.lockness.editors;

import com.cr.lockness.LocknessPlugin;
import com.cr.lockness.tda.ThreadDumpReport;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/** A multi-page thread dump editor. It has 3 pages:
 * <ul><li>page 0 shows an overview of the thread dump.</li><li>page 1 contains a nested text editor.</li>
 * <li>page 2 allows searching the thread dumps.</li></ul>
 * @see org.eclipse.ui.part.MultiPageEditorPart */
public class MultiPageEditor extends MultiPageEditorPart implements IGotoMarker
{
	/**The scanned thread dump report. */
	private ThreadDumpReport mm_document;
	/** The Overview Page Gui */
	private OverviewPane mm_overviewPane;
	/** The text editor used in page 1. */
	private TextEditor mm_textEditor;
	/** The Thread Dump Search page Gui */
	private SearchPane mm_searchPane;
	int REPORT_PAGE_INDEX;
	int TEXT_EDITOR_PAGE_INDEX;
	int SEARCH_PAGE_INDEX;
	private String mm_lastException;

	/** Creates the pages of the multi-page editor. */
	protected void createPages()
	{
		// Order matters. The report is scanned before any page so the panes can read it, and
		// addPage assigns indices 0, 1, 2 in creation order. show() runs last because it uses both
		// panes. A failure is logged and leaves only the pages built so far.
		try
		{
			//gives us access to the application model: scans the thread dump into an object-graph
			mm_document = scan(getEditorInput());
			//set title
			setPartName(getEditorInput().getName());
			//page creation
			createOverviewPage();
			createTextEditorPage();
			createSearchPage();
			//execute the engine
			show();
		}
		catch (ThreadDeath e)
		{
			// ThreadDeath and OutOfMemoryError are rethrown instead of being logged by the
			// catch-all below.
			throw e;
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			LocknessPlugin.handleException(e);
		}
	}

	/**Creates page 1 of the multi-page editor, which contains a text editor. */
	void createTextEditorPage()
	{
		try
		{
			mm_textEditor = new TextEditor();
			TEXT_EDITOR_PAGE_INDEX = addPage(mm_textEditor, getEditorInput());
			setPageText(TEXT_EDITOR_PAGE_INDEX, "Text Editor");
		}
		catch (PartInitException e)
		{
			LocknessPlugin.handleException(e);
		}
	}

	protected void show()
	{
		mm_overviewPane.show();
		mm_overviewPane.updateStacktraceViewer(0);
		mm_searchPane.show();
		mm_searchPane.updateStacktraceViewer();
	}

	/**Saves the multi-page editor's document. */
	public void doSave(IProgressMonitor monitor)
	{
		// The index fields stay 0 until their page is added. If the text editor page failed, index
		// 0 is the overview control page, getEditor returns null and nothing is saved.
		IEditorPart editor = getEditor(TEXT_EDITOR_PAGE_INDEX);
		if (editor != null)
		{
			editor.doSave(monitor);
		}
	}

	/**Saves the multi-page editor's document as another file. Also updates the text for page 1's tab, and updates this multi-page editor's input
	 * to correspond to the nested editor's. */
	public void doSaveAs()
	{
		IEditorPart editor = getEditor(TEXT_EDITOR_PAGE_INDEX);
		if (editor != null)
		{
			editor.doSaveAs();
			setPageText(TEXT_EDITOR_PAGE_INDEX, editor.getTitle());
			// Keeps this editor's input pointing at the file the nested editor saved to.
			setInput(editor.getEditorInput());
		}
	}

	/**Gotos the marker that is passed as a parameter. We just make the text editor the active page within this editor. */
	public void gotoMarker(IMarker marker)
	{
		setActivePage(TEXT_EDITOR_PAGE_INDEX);
	}

	/** This implementation of this method checks that the input is an instance of IFileEditorInput. */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException
	{
		// Rejected before super.init, so scan receives an IFileEditorInput for any input that
		// passed init.
		if (!(editorInput instanceof IFileEditorInput))
		{
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");
		}
		super.init(site, editorInput);
	}

	/** Save As is not allowed. */
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	protected void pageChange(int newPageIndex)
	{
		super.pageChange(newPageIndex);
	}

	/**Get a document to access the thread dump. */
	protected ThreadDumpReport scan(IEditorInput input)
	{
		ThreadDumpReport document = null;
		//input is IFileEditorInput
		if (input instanceof IFileEditorInput)
		{
			InputStream is = null;
			try
			{
				//retrieve root file
				IFile file = ((IFileEditorInput) input).getFile();
				//sync file
				if (false == file.isSynchronized(IResource.DEPTH_ZERO))
				{
					// getContents() fails on a resource that is out of sync with the file system,
					// so only this file is refreshed first.
					file.refreshLocal(IResource.DEPTH_ZERO, null);
				}
				//open content
				is = file.getContents();
			}
			catch (CoreException e)
			{
				mm_lastException = e.toString();
				LocknessPlugin.handleException(e);
			}
			catch (Exception e)
			{
				mm_lastException = e.toString();
				LocknessPlugin.handleException(e, "Failed to retrieve InputStream from IFile resource!");
			}
			// If the stream could not be opened the result is null. If scanning throws, the partly
			// filled report is still returned. mm_lastException keeps the text of the latest
			// failure.
			if (is != null)
			{
				try
				{
					//ask the scanner to traverse it
					document = new ThreadDumpReport();
					document.scan(is);
				}
				catch (Exception e)
				{
					mm_lastException = e.toString();
					LocknessPlugin.handleException(e);
				}
				finally
				{
					//close the thread dump
					try
					{
						// Closed whatever the scan did; close errors are ignored.
						is.close();
					}
					catch (IOException e1)
					{
						//nothing
					}
				}
			}
		}
		return document;
	}

	/** Gotos the line in the thread dump. */
	public void gotoLine(int lineNumber)
	{
		try
		{
			ITextEditor textEditor = mm_textEditor;
			//scroll to line
			if (textEditor != null)
			{
				IEditorInput editorInput = textEditor.getEditorInput();
				IDocument document = textEditor.getDocumentProvider().getDocument(editorInput);
				// lineNumber is 1-based while IDocument lines are 0-based, so line 1 selects
				// document line 0. The selected length includes the line delimiter. An
				// out-of-range line throws and is only logged.
				textEditor.selectAndReveal(document.getLineOffset(lineNumber - 1), document.getLineLength(lineNumber - 1));
				setActivePage(TEXT_EDITOR_PAGE_INDEX);
			}
		}
		catch (Exception e)
		{
			LocknessPlugin.handleException(e);
		}
	}

	/** Propagate a selection to the overview pane. */
	protected void propagateSelection(Object selection)
	{
		mm_overviewPane.propagateSelection(selection);
	}

	// ------------------------------------- Views -----------------------------------------
	/**Creates page 0. */
	void createOverviewPage()
	{
		//main pane
		Composite composite = new Composite(getContainer(), SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		mm_overviewPane = new OverviewPane(this);
		mm_overviewPane.createControls(composite);
		REPORT_PAGE_INDEX = addPage(composite);
		setPageText(REPORT_PAGE_INDEX, "Overview");
	}

	/**Creates page 2. */
	void createSearchPage()
	{
		//main pane
		Composite composite = new Composite(getContainer(), SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		mm_searchPane = new SearchPane(this);
		mm_searchPane.createControls(composite);
		SEARCH_PAGE_INDEX = addPage(composite);
		setPageText(SEARCH_PAGE_INDEX, "Search Thread Dumps");
	}

	//--------------------------------------------------------------
	/**The main object-graph.*/
	public ThreadDumpReport getDocument()
	{
		return mm_document;
	}

	//---------------------------------------------------------------
	/**Searches the thread dumps for the given thread name, starting at index 0. */
	public void triggerSearchInAllThreadDumps(String inThreadName)
	{
		try
		{
			// Null until the search page is built, so a search before then, or after its creation
			// failed, does nothing.
			if (mm_searchPane != null)
			{
				setActivePage(SEARCH_PAGE_INDEX);
				mm_searchPane.search(0, "", inThreadName);
			}
		}
		catch (Exception e)
		{
			LocknessPlugin.handleException(e);
		}
	}

	/** This method is a callback from stacktrace viewer.
	 * @param inStacktrace */
	public void triggerSearchInStacktrace(String inStacktrace)
	{
		try
		{
			if (mm_searchPane != null)
			{
				setActivePage(SEARCH_PAGE_INDEX);
				// Starts from the thread dump currently selected in the overview instead of from
				// 0.
				int index = mm_overviewPane.getSelector().getSelectionIndex();
				mm_searchPane.search(index, "", inStacktrace);
			}
		}
		catch (Exception e)
		{
			LocknessPlugin.handleException(e);
		}
	}

	public void triggerSearch(int index, int stateFilter)
	{
		try
		{
			if (mm_searchPane != null)
			{
				setActivePage(SEARCH_PAGE_INDEX);
				mm_searchPane.search(index, "", "", stateFilter);
			}
		}
		catch (Exception e)
		{
			LocknessPlugin.handleException(e);
		}
	}

	/**Shows the overview page. */
	protected void backHome()
	{
		setActivePage(REPORT_PAGE_INDEX);
	}

	protected void showThread(com.cr.lockness.tda.Thread thread)
	{
		mm_overviewPane.showThread(thread);
	}

	public void gotoPage(int pageNumber)
	{
		setActivePage(pageNumber);
	}

	public void showLock(Object objectId, String lockAddress)
	{
		mm_overviewPane.showLock(objectId, lockAddress);
	}

	public String getLastException()
	{
		return mm_lastException;
	}
}
