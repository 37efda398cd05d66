package com.cr.lockness.tda;

/**
 * A node of the thread dump tree: the report, its dumps, their deadlocks, tutors, threads and
 * locks. The overview builds its tree from these.
 */
public interface IStructuredData {

	public static final Aspect ASPECT_DEFAULT = new Aspect();

	public IChildList getChildren(Aspect aspect);

	public Object getParent();

	public boolean hasChildren(Aspect aspect);

	public String getLabel();

	/**
	 * A bare image name, e.g. "lock" for "icons/lock.gif"; null gets the pointer image.
	 */
	public String getImageName();

	public boolean isExpanded();
}
