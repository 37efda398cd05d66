package com.cr.lockness;

import com.cr.lockness.editors.Helper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** The main plugin class to be used in the desktop. */
public class LocknessPlugin extends AbstractUIPlugin
{

	//The shared instance.
	private static LocknessPlugin mm_instance;
	//Resource bundle.
	private ResourceBundle resourceBundle;

	/**
	 * Must equal the bundle's symbolic name: handleException finds the bundle by it for logging,
	 * and getImageDescriptor loads icons from that bundle.
	 */
	public static String PLUGIN_ID = "com.cr.lockness.Lockness";

	/**
	 * Logs at ERROR under PLUGIN_ID. A CoreException keeps its own status, preceded by the message
	 * as a separate entry if one is given. Any other throwable is logged as message + " - " +
	 * toString, e.g. "Failed - java.io.IOException: x", or as toString alone when message is null.
	 */
	public static void handleException(Throwable e, String message)
	{
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		ILog logger = Platform.getLog(bundle);
		if (e instanceof CoreException)
		{
			if (message != null)
			{
				logger.log(
					new Status(IStatus.ERROR, PLUGIN_ID, 0, message, null));
			}
			logger.log(((CoreException) e).getStatus());
		}
		else
		{
			if (message != null)
			{
				String fullMessage = new StringBuffer(message).append(" - ").append(e.toString()).toString();
				logger.log(new Status(IStatus.ERROR, PLUGIN_ID, 0, fullMessage, null));
			}
			else
			{
				logger.log(new Status(IStatus.ERROR, PLUGIN_ID, 0, e.toString(), null));
			}
		}
	}

	public static void handleException(Throwable e)
	{
		handleException(e, null);
	}

	public LocknessPlugin()
	{
		// getDefault returns this instance until stop clears it. It returns null before
		// construction and after stop.
		mm_instance = this;
	}

	/**Returns the shared instance.*/
	public static LocknessPlugin getDefault()
	{
		return mm_instance;
	}

	/**Returns the workspace instance.*/
	public static IWorkspace getWorkspace()
	{
		return ResourcesPlugin.getWorkspace();
	}

	/**Returns the string from the plugin's resource bundle, or 'key' if not found.*/
	public static String getResourceString(String key)
	{
		ResourceBundle bundle = LocknessPlugin.getDefault().getResourceBundle();
		// A missing key, or no bundle at all, returns the key itself, so an absent entry shows up
		// as its key text.
		try
		{
			return (bundle != null) ? bundle.getString(key) : key;
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	/**Returns the plugin's resource bundle,*/
	public ResourceBundle getResourceBundle()
	{
		return resourceBundle;
	}

	/**Returns a platform relative IPath from an existing image name. */
	public Path getIconResourcePath(String imageName)
	{
		return new Path("./icons/" + imageName);
	}

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
	}

	/**This method is called when the plug-in is stopped.*/
	public void stop(BundleContext context) throws Exception
	{
		// Helper's images are released while the bundle is still active, before the shared
		// instance is cleared and super.stop runs, which happen even if the release fails.
		try
		{
			Helper.dispose();
		}
		finally
		{
			//the singleton instance
			mm_instance = null;
			super.stop(context);
		}
	}

	/**Returns an image descriptor for the given path*/
	public static ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
