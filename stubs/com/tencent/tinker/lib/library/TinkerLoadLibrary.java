// Stand-in for com.tencent.tinker.lib.library.TinkerLoadLibrary (Tinker hot-patch host): puts a loaded patch's native library folder on the library path; with no loaded patch there is none to add.
package com.tencent.tinker.lib.library;

import android.content.Context;
import com.tencent.tinker.lib.tinker.Tinker;

public final class TinkerLoadLibrary {
  private TinkerLoadLibrary() {}

  public static boolean installNavitveLibraryABI(Context context, String currentABI) {
    return Tinker.isTinkerInstalled() && Tinker.with(context).isTinkerLoaded();
  }
}
