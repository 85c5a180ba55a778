// Stand-in for com.myjavatools.lib.Tools (not served by any registry): only the runCommand the
// install and uninstall scripts call.
package com.myjavatools.lib;

public class Tools {
  /** Runs the command (its name, then each argument) and answers whether it ended with status 0. */
  public static boolean runCommand(String[] command) {
    try {
      return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
    } catch (Exception e) {
      return false;
    }
  }
}
