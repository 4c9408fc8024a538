// Stand-in for com.windmill.sdk.WindMillUserAgeStatus (WindMill/ToBid ad SDK): whether the user is age-restricted.
package com.windmill.sdk;

public enum WindMillUserAgeStatus {
  WindAgeRestrictedStatusUnknown(0),
  WindAgeRestrictedStatusYES(1),
  WindAgeRestrictedStatusNO(2);

  private final int value;

  WindMillUserAgeStatus(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
