// Stand-in for com.tencent.tinker.loader.shareutil.ShareIntentUtil (Tinker hot-patch host): reads and writes the load result kept in the result intent.
package com.tencent.tinker.loader.shareutil;

import android.content.Intent;
import java.util.HashMap;

public final class ShareIntentUtil {
  private ShareIntentUtil() {}

  public static final String INTENT_RETURN_CODE = "intent_return_code";
  public static final String INTENT_PATCH_OLD_VERSION = "intent_patch_old_version";
  public static final String INTENT_PATCH_NEW_VERSION = "intent_patch_new_version";
  public static final String INTENT_PATCH_LIBS_PATH = "intent_patch_libs_path";
  public static final String INTENT_PATCH_COST_TIME = "intent_patch_cost_time";

  public static void setIntentReturnCode(Intent intent, int code) {
    intent.putExtra(INTENT_RETURN_CODE, code);
  }

  public static int getIntentReturnCode(Intent intent) {
    return intent.getIntExtra(INTENT_RETURN_CODE, ShareConstants.ERROR_LOAD_GET_INTENT_FAIL);
  }

  public static long getIntentPatchCostTime(Intent intent) {
    return intent.getLongExtra(INTENT_PATCH_COST_TIME, 0);
  }

  public static String getStringExtra(Intent intent, String name) {
    return intent == null ? null : intent.getStringExtra(name);
  }

  @SuppressWarnings("unchecked")
  public static HashMap<String, String> getIntentPatchLibsPaths(Intent intent) {
    java.io.Serializable value = intent.getSerializableExtra(INTENT_PATCH_LIBS_PATH);
    return value instanceof HashMap ? (HashMap<String, String>) value : null;
  }
}
