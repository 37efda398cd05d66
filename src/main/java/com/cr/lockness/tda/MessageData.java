package com.cr.lockness.tda;

/**
 * A piece of advice shown in the tree as a leaf.
 */
public class MessageData implements IStructuredData {

	private String mm_message;

	public MessageData(String message) {
		mm_message = message;
	}

	public IChildList getChildren(Aspect aspect) {
		return new ChildList(new Object[0]);
	}

	public Object getParent() {
		return null;
	}

	public boolean hasChildren(Aspect aspect) {
		return false;
	}

	public String getLabel() {
		return mm_message;
	}

	public String getImageName() {
		return "advise";
	}

	public boolean isExpanded() {
		return false;
	}
}
