package com.ca.endevor.ui;

import com.ca.endevor.model.entities.Type;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A combo of the search dialog. It wraps an SWT Combo created directly in the given parent, so
 * the parent's Combo children are this combo's widget. The first item is the fixed wildcard "*";
 * the other ("dynamic") items are tree nodes or types, shown by name (stage nodes by stage
 * number). Selection and modify events of the user are passed on with the wrapper in e.data;
 * changes made through this class send no events unless asked to.
 */
public class RepositorySearchCombo {

	private static final String ASTERISK = "*"; //$NON-NLS-1$

	private final Combo combo;
	private final String name;
	private final Vector<Object> dynamicData = new Vector<Object>();
	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	private final List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();

	/** True while this class changes the combo itself, so the widget's own events are dropped. */
	private boolean silent = false;

	/**
	 * @param parent the composite that holds the combo widget
	 * @param style SWT style of the combo
	 * @param name name used in messages, e.g. "SYSTEM COMBO"
	 */
	public RepositorySearchCombo(Composite parent, int style, String name) {
		this.name = name;
		combo = new Combo(parent, style);
		silent = true;
		combo.add(ASTERISK);
		combo.select(0);
		silent = false;

		Listener forward = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!silent) {
					fire(event);
				}
			}
		};
		combo.addListener(SWT.Selection, forward);
		combo.addListener(SWT.DefaultSelection, forward);
		combo.addListener(SWT.Modify, forward);
	}

	public void setTextLimit(int limit) {
		combo.setTextLimit(limit);
	}

	public void setLayoutData(Object layoutData) {
		combo.setLayoutData(layoutData);
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	/**
	 * Adds an untyped listener to the combo widget itself (e.g. SWT.Verify).
	 */
	public void addListener(int eventType, Listener listener) {
		combo.addListener(eventType, listener);
	}

	/**
	 * Adds a tree node item. Nodes with a name already shown are kept as data without a second
	 * entry in the list.
	 */
	public void add(IEndevorTreeNode node) {
		addItem(node);
	}

	/**
	 * Adds a type item, shown by its name.
	 */
	public void add(Type type) {
		addItem(type);
	}

	/**
	 * Sets the text: the matching item is selected, or the text is typed in when no item matches.
	 * No event is sent. A null text stands for "*".
	 */
	public void select(String text) {
		select(text, false);
	}

	/**
	 * Sets the text as select(String) does and, when notify is true, then sends a selection
	 * event to the listeners.
	 */
	public void select(String text, boolean notify) {
		String value = (text == null) ? ASTERISK : text;
		silent = true;
		try {
			int index = combo.indexOf(value);
			if (index >= 0) {
				combo.select(index);
			} else {
				combo.setText(value);
			}
		} finally {
			silent = false;
		}
		if (notify) {
			Event event = new Event();
			event.type = SWT.Selection;
			event.widget = combo;
			event.display = combo.getDisplay();
			fire(event);
		}
	}

	/**
	 * @return the current text, "" when empty
	 */
	public String getSelection() {
		return combo.getText();
	}

	/**
	 * @return the item objects (tree nodes or types) in the order they were added
	 */
	public Vector<Object> getDynamicData() {
		return dynamicData;
	}

	/**
	 * Removes every item except "*"; the current text is kept.
	 */
	public void removeDynamicElements() {
		silent = true;
		try {
			String text = combo.getText();
			combo.removeAll();
			combo.add(ASTERISK);
			dynamicData.clear();
			int index = combo.indexOf(text);
			if (index >= 0) {
				combo.select(index);
			} else {
				combo.setText(text);
			}
		} finally {
			silent = false;
		}
	}

	@Override
	public String toString() {
		return name;
	}

	private void addItem(Object item) {
		dynamicData.add(item);
		String label = labelOf(item);
		if (label != null && combo.indexOf(label) < 0) {
			String text = combo.getText();
			silent = true;
			try {
				combo.add(label);
				// Adding may clear the text on some platforms.
				if (!text.equals(combo.getText())) {
					combo.setText(text);
				}
			} finally {
				silent = false;
			}
		}
	}

	private static String labelOf(Object item) {
		if (item instanceof StageTreeNode) {
			return ((StageTreeNode) item).getStageNumber();
		}
		if (item instanceof IEndevorTreeNode) {
			return ((IEndevorTreeNode) item).getNodeName();
		}
		if (item instanceof Type) {
			return ((Type) item).getName();
		}
		return null;
	}

	/**
	 * Passes a widget event on to the typed listeners, with this wrapper in e.data.
	 */
	private void fire(Event event) {
		event.data = this;
		switch (event.type) {
		case SWT.Selection:
			for (SelectionListener l : new ArrayList<SelectionListener>(selectionListeners)) {
				l.widgetSelected(new SelectionEvent(event));
			}
			break;
		case SWT.DefaultSelection:
			for (SelectionListener l : new ArrayList<SelectionListener>(selectionListeners)) {
				l.widgetDefaultSelected(new SelectionEvent(event));
			}
			break;
		case SWT.Modify:
			for (ModifyListener l : new ArrayList<ModifyListener>(modifyListeners)) {
				l.modifyText(new ModifyEvent(event));
			}
			break;
		default:
			break;
		}
	}
}
