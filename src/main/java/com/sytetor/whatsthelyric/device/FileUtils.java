/*
 * Deletes depth-first: children go before their folder, because a folder can only be deleted once
 * it is empty.
 */
package com.sytetor.whatsthelyric.device;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {
  /**
   * Deletes a file, or a folder with everything in it.
   *
   * @param file The file or folder to delete.
   * @return True if it is gone.
   */
  public static boolean deleteRecursively(File file) {
    // listFiles returns null for a plain file, so the loop is skipped.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        // A child that fails to delete is ignored here; it shows up only as the parent's delete
        // returning false.
        deleteRecursively(child);
      }
    }
    return file.delete();
  }
}
