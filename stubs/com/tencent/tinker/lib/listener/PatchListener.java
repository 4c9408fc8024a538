// Stand-in for com.tencent.tinker.lib.listener.PatchListener (Tinker hot-patch host): receives a patch file to apply.
package com.tencent.tinker.lib.listener;

public interface PatchListener {
  /** Checks and accepts a received patch; returns 0 when it is accepted, else an error code. */
  int onPatchReceived(String path);
}
