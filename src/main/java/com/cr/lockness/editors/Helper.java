/*
 * Helper caches SWT images and their descriptors for the plugin's GIF icons, and supplies
 * shortcuts for a one-button message dialog and titled layout groups. The logo and pointer images
 * are created eagerly when the class first loads. Any other image is created on first request by
 * getImage and kept in a map keyed by name. dispose releases all of these images and leaves the
 * logo and pointer fields null; LocknessPlugin.stop calls it when the plugin stops.
 */
package com.cr.lockness.editors;

import com.cr.lockness.LocknessPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class Helper
{
	public static final int CHAR_SIZE = 15;

	public static final String BUTTON_TEXT_OK = "Ok";
	public static final String TITLE_LOCKNESS = "Lockness";
	public static final String IMAGE_LOGO = "lockness";
	public static final String IMAGE_POINTER = "pointer";
	public static final String GIF_EXTENSION = ".gif";

	/**
	 * Keys are icon names without the extension. The maps use raw types, so values are cast on
	 * read.
	 */
	static HashMap mm_images;
	static HashMap mm_imageDescriptors;

	static Image mm_imagePointer;
	static Image mm_imageLogo;
	/**
	 * Both images exist before any getter can run. Their descriptors go into mm_imageDescriptors,
	 * but the images themselves are not placed in mm_images.
	 */
	static
	{
		mm_images = new HashMap();
		mm_imageDescriptors = new HashMap();

		ImageDescriptor imageDescriptor = getImageDescriptor(IMAGE_LOGO);
		mm_imageLogo = imageDescriptor.createImage();

		imageDescriptor = getImageDescriptor(IMAGE_POINTER);
		mm_imagePointer = imageDescriptor.createImage();
	}

	//----------------------------------------- Images ---------------------------------------
	public static Image getImageLogo()
	{
		return mm_imageLogo;
	}

	static Image getImagePointer()
	{
		return mm_imagePointer;
	}

	// Need to dispose any resources allocated during plugin execution, like images.
	public static void dispose()
	{
		// Only lazily created images are in this map, which is why the logo and pointer are
		// disposed separately below.
		Collection collection = mm_images.values();
		Iterator iter = collection.iterator();
		while (iter.hasNext())
		{
			Image element = (Image) iter.next();
			element.dispose();
		}

		mm_images.clear();
		mm_imageDescriptors.clear();

		mm_imageLogo.dispose();
		mm_imageLogo = null;

		mm_imagePointer.dispose();
		mm_imagePointer = null;
	}

	/**Lazy Initialisation for images. */
	static Image getImage(String imageName)
	{
		// A null name yields the pointer image as a default.
		if (imageName == null)
		{
			return mm_imagePointer;
		}

		Image image = (Image) mm_images.get(imageName);
		if (image == null)
		{
			// If creation throws SWTException, the pointer image is cached under the name. For
			// example, a failing "foo" maps to the pointer, and later calls return it without
			// retrying.
			try
			{
				ImageDescriptor imageDescriptor = getImageDescriptor(imageName);
				image = imageDescriptor.createImage();
			}
			catch (SWTException e)
			{
				System.err.println(e.toString());
				image = mm_imagePointer;
			}

			mm_images.put(imageName, image);
		}

		return image;
	}

	/**Lazy Initialisation for imageDescriptors. */
	static ImageDescriptor getImageDescriptor(String imageName)
	{
		ImageDescriptor imageDescriptor = (ImageDescriptor) mm_imageDescriptors.get(imageName);
		if (imageDescriptor == null)
		{
			// For example, "lockness" resolves to "icons/lockness.gif" inside the plugin bundle.
			imageDescriptor = LocknessPlugin.getImageDescriptor("icons/" + imageName + GIF_EXTENSION);

			mm_imageDescriptors.put(imageName, imageDescriptor);
		}

		return imageDescriptor;
	}

	//------------------------------------ Dialogs ---------------------------------------------
	/** Utility function to create a message dialog with a single Ok button */
	public static void sorry(String title, String text)
	{
		// Display.getCurrent() is non-null only on a UI thread, so callers must run there. Index 0
		// makes "Ok" the default button.
		Shell shell = Display.getCurrent().getActiveShell();
		String[] tab = { BUTTON_TEXT_OK };
		MessageDialog diag = new MessageDialog(shell, title, null, text, MessageDialog.NONE, tab, 0);
		diag.open();
	}

	public static void sorry(String text)
	{
		sorry(Helper.TITLE_LOCKNESS, text);
	}

	public static Group createSmallGroup(Composite parent, String groupTitle)
	{
		return createGroup(parent, groupTitle, GridData.FILL_HORIZONTAL);
	}

	public static Group createGroup(Composite parent, String groupTitle)
	{
		return createGroup(parent, groupTitle, GridData.FILL_BOTH);
	}

	public static Group createGroup(Composite parent, String groupTitle, int style)
	{
		// The group gets a default one-column GridLayout, so its children stack vertically. The
		// style is a GridData constant; the overloads pass FILL_HORIZONTAL or FILL_BOTH.
		Group group = new Group(parent, SWT.NONE);
		group.setText(groupTitle);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		group.setLayoutData(new GridData(style));
		return group;
	}
}
