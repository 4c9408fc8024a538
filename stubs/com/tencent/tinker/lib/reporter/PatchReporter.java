// Stand-in for com.tencent.tinker.lib.reporter.PatchReporter (Tinker hot-patch host): told of patch synthesis.
package com.tencent.tinker.lib.reporter;

import android.content.Intent;
import java.io.File;

public interface PatchReporter {
  void onPatchServiceStart(Intent intent);

  void onPatchPackageCheckFail(File patchFile, int errorCode);

  void onPatchResult(File patchFile, boolean success, long cost);

  void onPatchException(File patchFile, Throwable e);
}
