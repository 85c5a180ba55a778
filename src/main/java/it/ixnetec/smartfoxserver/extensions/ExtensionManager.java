package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The extensions of one zone or one room, in the order they were added.
 */
public class ExtensionManager {
	/**
	 * Every access takes this list's monitor.
	 */
	private LinkedList extensions;

	public ExtensionManager() {
		extensions = new LinkedList();
	}

	/**
	 * Adds an extension under a name; it starts active. The caller runs its init().
	 */
	public void addExtension(String name, String script, int type, AbstractExtension ext) {
		// Name, script and type are set before the extension joins the list, so getExtension never
		// meets an unnamed one.
		ext.name = name;
		ext.script = script;
		ext.type = type;

		synchronized (extensions) {
			// Duplicate names are not refused; getExtension returns the first one added.
			extensions.add(ext);
		}
	}

	/**
	 * The named extension, or null
	 */
	public AbstractExtension getExtension(String name) {
		synchronized (extensions) {
			Iterator it = extensions.iterator();

			while (it.hasNext()) {
				AbstractExtension ext = (AbstractExtension) it.next();

				if (ext.name.equals(name))
					return ext;
			}
		}

		return null;
	}

	/**
	 * Hands the event to every active extension; an extension that fails is logged and the others
	 * still get the event.
	 */
	public void handleInternalEvent(InternalEventObject ieo) {
		Object[] list;

		synchronized (extensions) {
			// A snapshot lets extensions run outside the lock, so a slow handler does not block
			// getExtension or addExtension.
			list = extensions.toArray();
		}

		for (int i = 0; i < list.length; i++) {
			AbstractExtension ext = (AbstractExtension) list[i];

			if (ext.active) {
				try {
					ext.handleInternalEvent(ieo);
				} catch (Exception e) {
					SmartFoxServer.log.warning("Extension [ " + ext.name + " ] failed on event " + ieo.getEventName() + ": " + e);
				}
			}
		}
	}

	/**
	 * Destroys every extension and empties the list
	 */
	public void shutDown() {
		synchronized (extensions) {
			Iterator it = extensions.iterator();

			// A destroy() that throws stops the loop before clear(), leaving the list as it was.
			while (it.hasNext())
				((AbstractExtension) it.next()).destroy();

			extensions.clear();
		}
	}

	/**
	 * Fills list with one object per extension: name, script (or class), type and active
	 * ("true"/"false"), keyed 0, 1, 2...
	 */
	public void getExtensionList(ActionscriptObject list) {
		synchronized (extensions) {
			Iterator it = extensions.iterator();
			int i = 0;

			while (it.hasNext()) {
				AbstractExtension ext = (AbstractExtension) it.next();
				ActionscriptObject item = new ActionscriptObject();

				item.put("name", ext.name);
				item.put("script", ext.script);
				item.put("type", String.valueOf(ext.type));
				item.put("active", String.valueOf(ext.active));

				// Keys follow the order of addition: 0, 1, 2...
				list.put(i++, item);
			}
		}
	}

	/**
	 * Restarts the named extension: destroy(), then init()
	 */
	public void reloadExtension(String name) {
		AbstractExtension ext = getExtension(name);

		// The same object is reused, so its active flag survives a reload; an unknown name does
		// nothing.
		if (ext != null) {
			ext.destroy();
			ext.init();
		}
	}

	/**
	 * Turns the named extension off, or back on; an extension that is off gets no requests and no
	 * events.
	 */
	public void toggleStatus(String name) {
		AbstractExtension ext = getExtension(name);

		if (ext != null)
			ext.active = !ext.active;
	}
}
