// Stand-in for com.windmill.sdk.models.AdInfo (WindMill/ToBid ad SDK): what the SDK tells of one ad and its source.
package com.windmill.sdk.models;

import java.util.Map;

public class AdInfo {
  private String placementId;
  private String networkPlacementId;
  private int networkId;
  private String networkName;
  private String groupId;
  private String ruleId;
  private String aggreWaterfallId;
  private int abFlag;
  private int loadPriority;
  private int playPriority;
  private String eCPM = "";
  private String currency = "CNY";
  private boolean isHeaderBidding;
  private String loadId;
  private String userId;
  private int adType;
  private int network_adType;
  private int reward_timing;
  private String scene;
  private String pecpm;
  private Map<String, Object> options;
  private String netWorkOptions;
  private int bidType;
  private Integer adSourceIndex;
  private Object channelObject;

  public AdInfo() {}

  public AdInfo(String placementId, int networkId, String networkName, String loadId) {
    this.placementId = placementId;
    this.networkId = networkId;
    this.networkName = networkName;
    this.loadId = loadId;
  }

  public String getPlacementId() { return placementId; }
  public String getNetworkPlacementId() { return networkPlacementId; }
  public int getNetworkId() { return networkId; }
  public String getNetworkName() { return networkName; }
  public String getGroupId() { return groupId; }
  public String getRuleId() { return ruleId; }
  public String getAggreWaterfallId() { return aggreWaterfallId; }
  public int getAbFlag() { return abFlag; }
  public int getLoadPriority() { return loadPriority; }
  public int getPlayPriority() { return playPriority; }
  public String geteCPM() { return eCPM; }
  public String getCurrency() { return currency; }
  public boolean isHeaderBidding() { return isHeaderBidding; }
  public String getLoadId() { return loadId; }
  public String getUserId() { return userId; }
  public int getAdType() { return adType; }
  public int getNetwork_adType() { return network_adType; }
  public int getReward_timing() { return reward_timing; }
  public String getScene() { return scene; }
  public String getPecpm() { return pecpm; }
  public Map<String, Object> getOptions() { return options; }
  public String getNetWorkOptions() { return netWorkOptions; }
  public int getBidType() { return bidType; }
  public Integer getAdSourceIndex() { return adSourceIndex; }
  public Object getChannelObject() { return channelObject; }
}
