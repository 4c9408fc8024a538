// Stand-in for com.tencent.tinker.loader.shareutil.ShareTinkerInternals (Tinker hot-patch host): process names and patch cleaning.
package com.tencent.tinker.loader.shareutil;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import java.util.List;

public final class ShareTinkerInternals {
  private ShareTinkerInternals() {}

  private static volatile String processName;

  /** The name of this process, or null when it cannot be found. */
  public static String getProcessName(Context context) {
    if (processName != null) return processName;
    String name = null;
    if (Build.VERSION.SDK_INT >= 28) name = Application.getProcessName();
    if (name == null || name.isEmpty()) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
      if (processes != null) {
        for (ActivityManager.RunningAppProcessInfo info : processes) {
          if (info.pid == Process.myPid()) name = info.processName;
        }
      }
    }
    if (name != null && !name.isEmpty()) processName = name;
    return processName;
  }

  /** Whether this is the app's main process; a process whose name cannot be found counts as the main one. */
  public static boolean isInMainProcess(Context context) {
    String mainProcessName = context.getApplicationInfo().processName;
    if (mainProcessName == null || mainProcessName.isEmpty()) mainProcessName = context.getPackageName();
    String name = getProcessName(context);
    return name == null || mainProcessName.equals(name);
  }

  public static boolean isTinkerEnabled(int flag) {
    return flag != ShareConstants.TINKER_DISABLE;
  }

  /** Deletes the installed patches; they take effect no more from the next start. */
  public static void cleanPatch(Context context) {
    if (context == null) throw new com.tencent.tinker.loader.TinkerRuntimeException("context is null");
    SharePatchFileUtil.deleteDir(SharePatchFileUtil.getPatchDirectory(context));
  }
}
