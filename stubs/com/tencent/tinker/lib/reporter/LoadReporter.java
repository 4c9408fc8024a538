// Stand-in for com.tencent.tinker.lib.reporter.LoadReporter (Tinker hot-patch host): told of patch loading at start.
package com.tencent.tinker.lib.reporter;

import java.io.File;

public interface LoadReporter {
  void onLoadPatchListenerReceiveFail(File patchFile, int errorCode);

  void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile, String currentPatchName);

  void onLoadInterpret(int type, Throwable e);

  void onLoadResult(File patchDirectory, int loadCode, long cost);

  void onLoadException(Throwable e, int errorCode);

  void onLoadFileNotFound(File file, int fileType, boolean isDirectory);

  void onLoadFileMd5Mismatch(File file, int fileType);

  void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile);

  void onLoadPackageCheckFail(File patchFile, int errorCode);
}
