// Stand-in for com.windmill.sdk.WindMillConsentStatus (WindMill/ToBid ad SDK): a GDPR consent state.
package com.windmill.sdk;

public enum WindMillConsentStatus {
  UNKNOWN(0),
  ACCEPT(1),
  DENIED(2);

  private final int value;

  WindMillConsentStatus(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
