// Stand-in for com.tencent.tinker.lib.patch.AbstractPatch (Tinker hot-patch host): a patch synthesis step.
package com.tencent.tinker.lib.patch;

import android.content.Context;
import com.tencent.tinker.lib.service.PatchResult;

public abstract class AbstractPatch {
  public abstract boolean tryPatch(Context context, String tempPatchPath, PatchResult patchResult);
}
