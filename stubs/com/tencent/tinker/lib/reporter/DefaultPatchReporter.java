// Stand-in for com.tencent.tinker.lib.reporter.DefaultPatchReporter (Tinker hot-patch host): logs each synthesis event.
package com.tencent.tinker.lib.reporter;

import android.content.Context;
import android.content.Intent;
import com.tencent.tinker.loader.shareutil.ShareTinkerLog;
import java.io.File;

public class DefaultPatchReporter implements PatchReporter {
  private static final String TAG = "Tinker.DefaultPatchReporter";
  protected final Context context;

  public DefaultPatchReporter(Context context) {
    this.context = context;
  }

  @Override
  public void onPatchServiceStart(Intent intent) {
    ShareTinkerLog.i(TAG, "patchReporter onPatchServiceStart: patch service start");
  }

  @Override
  public void onPatchPackageCheckFail(File patchFile, int errorCode) {
    ShareTinkerLog.i(TAG, "patchReporter onPatchPackageCheckFail: package check failed. path: %s, code: %d", patchFile, errorCode);
  }

  @Override
  public void onPatchResult(File patchFile, boolean success, long cost) {
    ShareTinkerLog.i(TAG, "patchReporter onPatchResult: patch all result path: %s, success: %b, cost: %d", patchFile, success, cost);
  }

  /**
   * Only logs in this stub; Tinker's reporter also turns Tinker off and cleans the patch.
   */
  @Override
  public void onPatchException(File patchFile, Throwable e) {
    ShareTinkerLog.i(TAG, "patchReporter onPatchException: patch exception path: %s, throwable: %s", patchFile, e);
  }
}
