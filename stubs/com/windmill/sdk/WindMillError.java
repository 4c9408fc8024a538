// Stand-in for com.windmill.sdk.WindMillError (WindMill/ToBid ad SDK): an error the SDK reports to the app's callbacks.
package com.windmill.sdk;

public interface WindMillError {
  int getErrorCode();

  String getMessage();

  String getExtraErrorCode();
}
