package it.ixnetec.smartfoxserver.httpbox;

import it.ixnetec.smartfoxserver.httpbox.util.BootStrap;

/**
 * Starts BlueBox stand-alone: BootStrap runs init.boot from the class path, which starts Jetty with
 * the BlueBox web app. Run it from a folder holding bluebox.properties.
 */
public class BlueBox {

    public static void main(String[] args) throws Exception {
        // All start-up happens inside the BootStrap constructor.
        new BootStrap();
    }
}
