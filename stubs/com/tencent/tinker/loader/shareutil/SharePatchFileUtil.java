// Stand-in for com.tencent.tinker.loader.shareutil.SharePatchFileUtil (Tinker hot-patch host): the patch directory layout.
package com.tencent.tinker.loader.shareutil;

import android.content.Context;
import java.io.File;

public final class SharePatchFileUtil {
  private SharePatchFileUtil() {}

  /** The directory of a patch version: "patch-" and the first 8 characters of its md5. */
  public static String getPatchVersionDirectory(String version) {
    if (version == null || version.length() != ShareConstants.MD5_LENGTH) return null;
    return ShareConstants.PATCH_BASE_NAME + version.substring(0, 8);
  }

  public static File getPatchDirectory(Context context) {
    return new File(context.getApplicationInfo().dataDir, ShareConstants.PATCH_DIRECTORY_NAME);
  }

  public static File getPatchTempDirectory(Context context) {
    return new File(context.getApplicationInfo().dataDir, ShareConstants.PATCH_TEMP_DIRECTORY_NAME);
  }

  public static boolean isLegalFile(File file) {
    return file != null && file.exists() && file.canRead() && file.isFile() && file.length() > 0;
  }

  /** Deletes a file or a directory with everything in it. */
  public static boolean deleteDir(File file) {
    if (file == null || !file.exists()) return false;
    File[] children = file.isDirectory() ? file.listFiles() : null;
    if (children != null) for (File child : children) deleteDir(child);
    return file.delete();
  }
}
