/*
 * Stand-in for FileUtils.isSafePath of a later ServiceComb foundation-common, which no served
 * version holds.
 */
package org.apache.servicecomb.foundation.common.utils;

public final class FileUtils {
  private FileUtils() {
  }

  /**
   * False when any of the paths is missing or climbs out of its directory with "..".
   */
  public static boolean isSafePath(String... paths) {
    for (String path : paths) {
      if (path == null || path.contains("..")) {
        return false;
      }
    }
    return true;
  }
}
