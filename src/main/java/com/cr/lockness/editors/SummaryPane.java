package com.cr.lockness.editors;

import com.cr.lockness.tda.ThreadDump;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The "Lockness Summary" of the overview page: a row per thread dump with its counters.
 * Selecting a row turns the overview to that dump.
 */
public class SummaryPane {
	MultiPageEditor mm_editor;
	TableViewer mm_tableViewer;

	public SummaryPane(MultiPageEditor editor) {
		mm_editor = editor;
	}

	public void createControls(Composite parent) {
		GridData data = new GridData(GridData.FILL_BOTH);
		mm_tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL);
		Table table = mm_tableViewer.getTable();
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Each row keeps its ThreadDump as data.
				if (event.item != null) {
					mm_editor.propagateSelection(event.item.getData());
				}
			}
		});
	}

	/**
	 * The columns are the first dump's counters; every dump has the same ones, in the same order.
	 * A null or empty list leaves the table empty.
	 */
	public void showCounters(List threadDumps) {
		Table table = mm_tableViewer.getTable();
		table.removeAll();
		TableColumn[] cols = table.getColumns();
		for (int i = 0; i < cols.length; i++) {
			cols[i].dispose();
		}
		if (threadDumps == null || threadDumps.size() == 0) {
			return;
		}

		TableColumn col = new TableColumn(table, SWT.LEFT);
		col.setText("Thread Dump");
		Iterator iter = ((ThreadDump) threadDumps.get(0)).getCounterValues().iterator();
		while (iter.hasNext()) {
			ThreadDump.Counter counter = (ThreadDump.Counter) iter.next();
			col = new TableColumn(table, SWT.LEFT);
			col.setText(counter.getTitle());
			col.setImage(Helper.getImage(counter.getImage()));
		}

		for (int i = 0; i < threadDumps.size(); i++) {
			ThreadDump threadDump = (ThreadDump) threadDumps.get(i);
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, threadDump.getLabel());
			int column = 1;
			iter = threadDump.getCounterValues().iterator();
			while (iter.hasNext()) {
				item.setText(column++, ((ThreadDump.Counter) iter.next()).getValueAsString());
			}
			item.setData(threadDump);
		}

		cols = table.getColumns();
		for (int i = 0; i < cols.length; i++) {
			cols[i].pack();
		}
	}
}
