// Stand-in for com.windmill.sdk.WMCustomController (WindMill/ToBid ad SDK): the app's privacy answers the SDK asks for.
package com.windmill.sdk;

import android.content.pm.PackageInfo;
import android.location.Location;
import java.util.List;

public abstract class WMCustomController {
  public boolean isCanUseLocation() { return true; }

  public Location getLocation() { return null; }

  public boolean isCanUseAndroidId() { return true; }

  public String getAndroidId() { return null; }

  public boolean isCanUseOaid() { return true; }

  public String getDevOaid() { return null; }

  public boolean isCanUseSimOperator() { return true; }

  public String getDevSimOperatorCode() { return null; }

  public String getDevSimOperatorName() { return null; }

  public boolean isCanUseSpaceSize() { return true; }

  public boolean isCanUseSensor() { return true; }

  public boolean isCanUsePermissionRecordAudio() { return true; }

  public boolean isCanUseWriteExternal() { return true; }

  public boolean isCanUseAppList() { return true; }

  public List<PackageInfo> getInstalledPackages() { return null; }
}
