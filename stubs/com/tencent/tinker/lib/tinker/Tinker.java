// Stand-in for com.tencent.tinker.lib.tinker.Tinker (Tinker hot-patch host): the installed Tinker: its flags, reporters, listener and the load result of this start.
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.content.Intent;
import com.tencent.tinker.lib.listener.PatchListener;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.reporter.PatchReporter;
import com.tencent.tinker.loader.TinkerRuntimeException;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import java.io.File;

public class Tinker {
  private static volatile Tinker sInstance;

  private final Context context;
  private final int tinkerFlags;
  private final LoadReporter loadReporter;
  private final PatchReporter patchReporter;
  private final PatchListener listener;
  private final File patchDirectory;
  private final boolean isMainProcess;
  private TinkerLoadResult tinkerLoadResult;
  private boolean loaded;

  Tinker(Context context, int tinkerFlags, LoadReporter loadReporter, PatchReporter patchReporter, PatchListener listener) {
    this.context = context;
    this.tinkerFlags = tinkerFlags;
    this.loadReporter = loadReporter;
    this.patchReporter = patchReporter;
    this.listener = listener;
    this.patchDirectory = SharePatchFileUtil.getPatchDirectory(context);
    this.isMainProcess = ShareTinkerInternals.isInMainProcess(context);
  }

  public static Tinker with(Context context) {
    Tinker tinker = sInstance;
    if (tinker == null) throw new TinkerRuntimeException("you must install tinker before get tinker sInstance");
    return tinker;
  }

  public static boolean isTinkerInstalled() {
    return sInstance != null;
  }

  static void create(Tinker tinker) {
    if (sInstance != null) throw new TinkerRuntimeException("Tinker instance is already set.");
    sInstance = tinker;
  }

  /** Reads this start's load result from the result intent and reports it. */
  void install(Intent intentResult) {
    tinkerLoadResult = TinkerLoadResult.parse(intentResult);
    loaded = tinkerLoadResult.loadCode == ShareConstants.ERROR_LOAD_OK;
    loadReporter.onLoadResult(patchDirectory, tinkerLoadResult.loadCode, tinkerLoadResult.costTime);
  }

  public boolean isTinkerLoaded() {
    return loaded;
  }

  /**
   * Null unless a patch loaded in this stub; Tinker returns the parsed result once installed, so
   * failure codes stay readable.
   */
  public TinkerLoadResult getTinkerLoadResultIfPresent() {
    return loaded ? tinkerLoadResult : null;
  }

  public boolean isTinkerEnabled() {
    return ShareTinkerInternals.isTinkerEnabled(tinkerFlags);
  }

  public boolean isMainProcess() {
    return isMainProcess;
  }

  public int getTinkerFlags() {
    return tinkerFlags;
  }

  public Context getContext() {
    return context;
  }

  public LoadReporter getLoadReporter() {
    return loadReporter;
  }

  public PatchReporter getPatchReporter() {
    return patchReporter;
  }

  public PatchListener getPatchListener() {
    return listener;
  }

  public File getPatchDirectory() {
    return patchDirectory;
  }

  /** Deletes the installed patches. */
  public void cleanPatch() {
    // Deletes at once in this stub; Tinker instead marks the new version for removal in the patch
    // info file.
    SharePatchFileUtil.deleteDir(patchDirectory);
  }
}
