/*
 * Holds the two string values naming the embedded and stand-alone operation modes.
 */
package it.ixnetec.smartfoxserver.httpbox.util;

public class ServerMode {
   public static final String MODE_EMBEDDED = "embedded";
   public static final String MODE_STANDALONE = "stand-alone";
}
