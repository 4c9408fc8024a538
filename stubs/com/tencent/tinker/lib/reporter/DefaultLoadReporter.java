// Stand-in for com.tencent.tinker.lib.reporter.DefaultLoadReporter (Tinker hot-patch host): logs each load event; failures clean the patch.
package com.tencent.tinker.lib.reporter;

import android.content.Context;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import com.tencent.tinker.loader.shareutil.ShareTinkerLog;
import java.io.File;

public class DefaultLoadReporter implements LoadReporter {
  private static final String TAG = "Tinker.DefaultLoadReporter";
  protected final Context context;

  public DefaultLoadReporter(Context context) {
    this.context = context;
  }

  @Override
  public void onLoadPatchListenerReceiveFail(File patchFile, int errorCode) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadPatchListenerReceiveFail: patch receive fail: %s, code: %d", patchFile, errorCode);
  }

  /**
   * Only logs in this stub; in the main process, when the versions differ, Tinker's reporter also
   * deletes the other version folders in the patch directory.
   */
  @Override
  public void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile, String currentPatchName) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadPatchVersionChanged: patch version change from %s to %s", oldVersion, newVersion);
  }

  @Override
  public void onLoadInterpret(int type, Throwable e) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadInterpret: type: %d, throwable: %s", type, e);
  }

  @Override
  public void onLoadResult(File patchDirectory, int loadCode, long cost) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadResult: patch load result, path:%s, code: %d, cost: %dms", patchDirectory, loadCode, cost);
  }

  @Override
  public void onLoadException(Throwable e, int errorCode) {
    // Tinker's reporter also turns Tinker off in shared preferences before cleaning; this stub
    // only logs and cleans.
    ShareTinkerLog.e(TAG, "patch loadReporter onLoadException: %s, code: %d", e, errorCode);
    checkAndCleanPatch();
  }

  @Override
  public void onLoadFileNotFound(File file, int fileType, boolean isDirectory) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadFileNotFound: patch file not found: %s, fileType: %d, isDirectory: %b", file, fileType, isDirectory);
    checkAndCleanPatch();
  }

  @Override
  public void onLoadFileMd5Mismatch(File file, int fileType) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadFileMd5Mismatch: patch file md5 mismatch file: %s, fileType: %d", file, fileType);
    checkAndCleanPatch();
  }

  @Override
  public void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadPatchInfoCorrupted: patch info file damage: %s, from version: %s to version: %s", patchInfoFile, oldVersion, newVersion);
    checkAndCleanPatch();
  }

  @Override
  public void onLoadPackageCheckFail(File patchFile, int errorCode) {
    ShareTinkerLog.i(TAG, "patch loadReporter onLoadPackageCheckFail: load patch package check fail file path: %s, errorCode: %d", patchFile, errorCode);
    checkAndCleanPatch();
  }

  /** Cleans the installed patch after a failed load. */
  public void checkAndCleanPatch() {
    ShareTinkerInternals.cleanPatch(context);
  }
}
