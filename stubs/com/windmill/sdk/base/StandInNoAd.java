// Stand-in for the WindMill/ToBid ad SDK's no-fill error: the stand-in SDK serves no ads, so every load and show fails with it.
package com.windmill.sdk.base;

import android.os.Handler;
import android.os.Looper;
import com.windmill.sdk.WindMillError;

public final class StandInNoAd implements WindMillError {

  /** No-fill, in the SDK's 7xxxxx range. */
  public static final int CODE = 700000;

  private final String placementId;

  public StandInNoAd(String placementId) {
    this.placementId = placementId;
  }

  @Override
  public int getErrorCode() {
    return CODE;
  }

  @Override
  public String getMessage() {
    return "no ad: the stand-in ad SDK serves none (placement " + placementId + ")";
  }

  @Override
  public String getExtraErrorCode() {
    return String.valueOf(CODE);
  }

  /** Runs a callback on the main thread, where the SDK delivers its callbacks. */
  public static void post(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }
}
