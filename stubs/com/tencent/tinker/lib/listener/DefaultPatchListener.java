// Stand-in for com.tencent.tinker.lib.listener.DefaultPatchListener (Tinker hot-patch host): checks a received patch; the stand-in has no patch synthesis, so an accepted patch ends as a failed synthesis.
package com.tencent.tinker.lib.listener;

import android.content.Context;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.TinkerRuntimeException;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DefaultPatchListener implements PatchListener {
  protected final Context context;

  public DefaultPatchListener(Context context) {
    this.context = context;
  }

  @Override
  public int onPatchReceived(String path) {
    File patchFile = new File(path);
    String patchMD5 = SharePatchFileUtil.isLegalFile(patchFile) ? md5(patchFile) : null;
    int returnCode = patchCheck(path, patchMD5);
    Tinker tinker = Tinker.with(context);
    if (returnCode == ShareConstants.ERROR_PATCH_OK) {
      // No patch synthesis exists here: the accepted patch is reported as a failed synthesis, later on the main
      // thread, as Tinker's patch service reports after the caller has started waiting for the result.
      new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
        tinker.getPatchReporter().onPatchException(patchFile, new TinkerRuntimeException("patch synthesis is not available"));
        tinker.getPatchReporter().onPatchResult(patchFile, false, 0);
      });
    } else {
      tinker.getLoadReporter().onLoadPatchListenerReceiveFail(patchFile, returnCode);
    }
    return returnCode;
  }

  /** 0 when the patch may be applied; -1 when Tinker is disabled; -2 when there is no patch file or md5. */
  protected int patchCheck(String path, String patchMd5) {
    Tinker tinker = Tinker.with(context);
    if (!tinker.isTinkerEnabled()) return ShareConstants.ERROR_PATCH_DISABLE;
    if (patchMd5 == null || patchMd5.isEmpty()) return ShareConstants.ERROR_PATCH_NOTEXIST;
    if (path == null || !SharePatchFileUtil.isLegalFile(new File(path))) return ShareConstants.ERROR_PATCH_NOTEXIST;
    return ShareConstants.ERROR_PATCH_OK;
  }

  private static String md5(File file) {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
      StringBuilder sb = new StringBuilder();
      for (byte b : digest.digest()) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
      return null;
    }
  }
}
