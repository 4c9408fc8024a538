// Stand-in for com.hjq.permissions.permission.PermissionLists (XXPermissions): the permissions the app asks for; special ones read their state from the system service that grants them.
package com.hjq.permissions.permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {
  private PermissionLists() {}

  private interface GrantCheck {
    boolean isGranted(Context context);
  }

  /**
   * The grant state comes from checkSelfPermission alone, with no handling per Android version:
   * XXPermissions checks an older permission or setting on earlier versions (for example
   * READ_EXTERNAL_STORAGE for READ_MEDIA_IMAGES, or whether notifications are enabled for
   * POST_NOTIFICATIONS), which this stub does not.
   */
  private static IPermission of(String name) {
    return () -> name;
  }

  private static IPermission special(String name, GrantCheck check) {
    return new IPermission() {
      @Override
      public String getPermissionName() {
        return name;
      }

      @Override
      public boolean isGrantedPermission(Context context) {
        return check.isGranted(context);
      }
    };
  }

  public static IPermission getCameraPermission() { return of(Manifest.permission.CAMERA); }
  public static IPermission getRecordAudioPermission() { return of(Manifest.permission.RECORD_AUDIO); }
  public static IPermission getReadMediaAudioPermission() { return of(Manifest.permission.READ_MEDIA_AUDIO); }
  public static IPermission getReadMediaVideoPermission() { return of(Manifest.permission.READ_MEDIA_VIDEO); }
  public static IPermission getReadMediaImagesPermission() { return of(Manifest.permission.READ_MEDIA_IMAGES); }
  public static IPermission getAccessCoarseLocationPermission() { return of(Manifest.permission.ACCESS_COARSE_LOCATION); }
  public static IPermission getAccessFineLocationPermission() { return of(Manifest.permission.ACCESS_FINE_LOCATION); }
  public static IPermission getAccessBackgroundLocationPermission() { return of(Manifest.permission.ACCESS_BACKGROUND_LOCATION); }
  public static IPermission getBluetoothConnectPermission() { return of(Manifest.permission.BLUETOOTH_CONNECT); }
  public static IPermission getBluetoothScanPermission() { return of(Manifest.permission.BLUETOOTH_SCAN); }
  public static IPermission getBluetoothAdvertisePermission() { return of(Manifest.permission.BLUETOOTH_ADVERTISE); }
  public static IPermission getNearbyWifiDevicesPermission() { return of(Manifest.permission.NEARBY_WIFI_DEVICES); }
  public static IPermission getBodySensorsPermission() { return of(Manifest.permission.BODY_SENSORS); }
  public static IPermission getActivityRecognitionPermission() { return of(Manifest.permission.ACTIVITY_RECOGNITION); }
  public static IPermission getPostNotificationsPermission() { return of(Manifest.permission.POST_NOTIFICATIONS); }
  public static IPermission getReadContactsPermission() { return of(Manifest.permission.READ_CONTACTS); }
  public static IPermission getReadCalendarPermission() { return of(Manifest.permission.READ_CALENDAR); }
  public static IPermission getReadCallLogPermission() { return of(Manifest.permission.READ_CALL_LOG); }
  public static IPermission getCallPhonePermission() { return of(Manifest.permission.CALL_PHONE); }
  public static IPermission getSendSmsPermission() { return of(Manifest.permission.SEND_SMS); }
  public static IPermission getReadPhoneStatePermission() { return of(Manifest.permission.READ_PHONE_STATE); }
  public static IPermission getGetInstalledAppsPermission() { return of("com.android.permission.GET_INSTALLED_APPS"); }

  public static IPermission getManageExternalStoragePermission() {
    return special(Manifest.permission.MANAGE_EXTERNAL_STORAGE, context -> Environment.isExternalStorageManager());
  }

  public static IPermission getRequestIgnoreBatteryOptimizationsPermission() {
    return special(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, context -> {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    });
  }

  public static IPermission getSystemAlertWindowPermission() {
    return special(Manifest.permission.SYSTEM_ALERT_WINDOW, Settings::canDrawOverlays);
  }

  public static IPermission getPictureInPicturePermission() {
    return special("android.permission.PICTURE_IN_PICTURE", context -> {
      AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      return appOps != null && appOps.unsafeCheckOpNoThrow(
          AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    });
  }

  public static IPermission getRequestInstallPackagesPermission() {
    return special(Manifest.permission.REQUEST_INSTALL_PACKAGES, context -> context.getPackageManager().canRequestPackageInstalls());
  }
}
