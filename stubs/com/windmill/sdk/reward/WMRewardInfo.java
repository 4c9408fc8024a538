// Stand-in for com.windmill.sdk.reward.WMRewardInfo (WindMill/ToBid ad SDK): the reward of a watched rewarded video.
package com.windmill.sdk.reward;

public class WMRewardInfo {
  private final boolean isReward;
  private final String user_id;
  private final String trans_id;
  private final String third_trans_id;

  public WMRewardInfo(boolean isReward, String userId, String transId, String thirdTransId) {
    this.isReward = isReward;
    this.user_id = userId;
    this.trans_id = transId;
    this.third_trans_id = thirdTransId;
  }

  public boolean isReward() { return isReward; }
  public String getUser_id() { return user_id; }
  public String getTrans_id() { return trans_id; }
  public String getThird_trans_id() { return third_trans_id; }
}
