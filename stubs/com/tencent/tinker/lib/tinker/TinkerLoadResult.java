// Stand-in for com.tencent.tinker.lib.tinker.TinkerLoadResult (Tinker hot-patch host): the load result read from the result intent.
package com.tencent.tinker.lib.tinker;

import android.content.Intent;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

public class TinkerLoadResult {
  public int loadCode;
  public long costTime;
  public String currentVersion;

  /**
   * Reads only; Tinker's own parse also reports each load failure to the reporter.
   */
  static TinkerLoadResult parse(Intent intent) {
    TinkerLoadResult result = new TinkerLoadResult();
    result.loadCode = ShareIntentUtil.getIntentReturnCode(intent);
    result.costTime = ShareIntentUtil.getIntentPatchCostTime(intent);
    String newVersion = ShareIntentUtil.getStringExtra(intent, ShareIntentUtil.INTENT_PATCH_NEW_VERSION);
    result.currentVersion = newVersion != null ? newVersion : ShareIntentUtil.getStringExtra(intent, ShareIntentUtil.INTENT_PATCH_OLD_VERSION);
    return result;
  }
}
