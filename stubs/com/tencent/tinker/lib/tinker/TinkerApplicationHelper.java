// Stand-in for com.tencent.tinker.lib.tinker.TinkerApplicationHelper (Tinker hot-patch host): reads this start's patch state from the ApplicationLike's result intent.
package com.tencent.tinker.lib.tinker;

import android.content.Intent;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import java.io.File;
import java.util.HashMap;

public final class TinkerApplicationHelper {
  private TinkerApplicationHelper() {}

  public static boolean isTinkerLoadSuccess(ApplicationLike applicationLike) {
    Intent intent = applicationLike.getTinkerResultIntent();
    return intent != null && ShareIntentUtil.getIntentReturnCode(intent) == ShareConstants.ERROR_LOAD_OK;
  }

  /** The loaded patch version, or null when no patch is loaded. */
  public static String getCurrentVersion(ApplicationLike applicationLike) {
    if (!isTinkerLoadSuccess(applicationLike)) return null;
    return TinkerLoadResult.parse(applicationLike.getTinkerResultIntent()).currentVersion;
  }

  /** The loaded patch's native libraries and their md5s, or null when no patch is loaded. */
  public static HashMap<String, String> getLoadLibraryAndMd5(ApplicationLike applicationLike) {
    if (!isTinkerLoadSuccess(applicationLike)) return null;
    return ShareIntentUtil.getIntentPatchLibsPaths(applicationLike.getTinkerResultIntent());
  }

  public static File getTinkerPatchDirectory(ApplicationLike applicationLike) {
    if (applicationLike.getApplication() == null) return null;
    return SharePatchFileUtil.getPatchDirectory(applicationLike.getApplication());
  }
}
