// Stand-in for com.tencent.tinker.lib.service.DefaultTinkerResultService (Tinker hot-patch host): logs a synthesis result and deletes the raw patch of a successful one.
package com.tencent.tinker.lib.service;

import com.tencent.tinker.loader.shareutil.ShareTinkerLog;
import java.io.File;

public class DefaultTinkerResultService extends AbstractResultService {
  private static final String TAG = "Tinker.DefaultTinkerResultService";

  @Override
  public void onPatchResult(PatchResult result) {
    if (result == null) {
      ShareTinkerLog.e(TAG, "DefaultTinkerResultService received null result!!!!");
      return;
    }
    ShareTinkerLog.i(TAG, "DefaultTinkerResultService received a result:%s ", result.toString());
    if (result.isSuccess && result.rawPatchFilePath != null) new File(result.rawPatchFilePath).delete();
  }
}
