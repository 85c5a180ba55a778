// Stand-in for com.myjavatools.lib.Files (not served by any registry): only the copy the install
// scripts call.
package com.myjavatools.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

public class Files {
  /** Copies the file or folder tree fromFolder/name to toFolder/name; answers whether it worked. */
  public static boolean copy(String fromFolder, String toFolder, String name) {
    File from = new File(fromFolder, name), to = new File(toFolder, name);
    try {
      if (from.isFile()) {
        to.getParentFile().mkdirs();
        java.nio.file.Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        return true;
      }
      String[] names = from.list();
      if (names == null || !(to.isDirectory() || to.mkdirs())) return false;
      for (String n : names) if (!copy(from.getPath(), to.getPath(), n)) return false;
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
