// Stand-in for com.tencent.tinker.lib.patch.UpgradePatch (Tinker hot-patch host): full patch synthesis, which the stand-in does not have: every attempt fails.
package com.tencent.tinker.lib.patch;

import android.content.Context;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.loader.TinkerRuntimeException;

public class UpgradePatch extends AbstractPatch {
  @Override
  public boolean tryPatch(Context context, String tempPatchPath, PatchResult patchResult) {
    patchResult.isSuccess = false;
    patchResult.rawPatchFilePath = tempPatchPath;
    patchResult.e = new TinkerRuntimeException("patch synthesis is not available");
    return false;
  }
}
