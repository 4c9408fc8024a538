// Stand-in for com.tencent.tinker.lib.tinker.TinkerInstaller (Tinker hot-patch host): installs Tinker with the app's reporters and listener, and takes patches to apply.
package com.tencent.tinker.lib.tinker;

import android.app.Application;
import android.content.Context;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.listener.PatchListener;
import com.tencent.tinker.lib.patch.AbstractPatch;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.reporter.PatchReporter;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.loader.shareutil.ShareTinkerLog;

public final class TinkerInstaller {
  private TinkerInstaller() {}

  /** Called back on a patched start's operations; the stand-in never loads a patch, so it is only kept. */
  public interface OperationListener {
    void onOperation();
  }

  private static volatile OperationListener operationListener;

  public static Tinker install(
      ApplicationLike applicationLike, LoadReporter loadReporter, PatchReporter patchReporter, PatchListener listener,
      Class<? extends AbstractResultService> resultServiceClass, AbstractPatch upgradePatchProcessor) {
    Tinker tinker = new Tinker(
        applicationLike.getApplication(), applicationLike.getTinkerFlags(), loadReporter, patchReporter, listener);
    Tinker.create(tinker);
    tinker.install(applicationLike.getTinkerResultIntent());
    return tinker;
  }

  /** Hands a received patch file to the patch listener. */
  public static void onReceiveUpgradePatch(Context context, String patchLocation) {
    Tinker.with(context).getPatchListener().onPatchReceived(patchLocation);
  }

  public static void cleanPatch(Context context) {
    Tinker.with(context).cleanPatch();
  }

  public static void setLogIml(ShareTinkerLog.TinkerLogImp imp) {
    ShareTinkerLog.setTinkerLogImp(imp);
  }

  public static void setOperationListener(Application application, OperationListener listener) {
    operationListener = listener;
  }
}
