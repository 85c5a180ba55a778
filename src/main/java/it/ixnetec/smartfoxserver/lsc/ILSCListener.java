package it.ixnetec.smartfoxserver.lsc;

import org.python.core.PyList;

/**
 * Extend this interface to create a class to handle messages from the License
 * server connection
 */
public interface ILSCListener {
    /**
     * Receives each connection event; the first list element is a string tag, some events add a
     * second string.
     */
    public void handleEvent(PyList params);
}
