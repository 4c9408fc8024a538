// Stand-in for com.hjq.permissions.XXPermissions (XXPermissions): answers permission requests and checks from the Android context's permission state; it shows no request dialog.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import com.hjq.permissions.permission.base.IPermission;
import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
  private final Context context;
  private final List<IPermission> permissions = new ArrayList<>();

  private XXPermissions(Context context) {
    this.context = context;
  }

  public static XXPermissions with(Context context) {
    return new XXPermissions(context);
  }

  public XXPermissions permissions(List<IPermission> permissions) {
    this.permissions.addAll(permissions);
    return this;
  }

  public XXPermissions permission(IPermission permission) {
    permissions.add(permission);
    return this;
  }

  /** Splits the requested permissions into granted and denied ones, as the system holds them now. */
  public void request(OnPermissionCallback callback) {
    List<IPermission> granted = new ArrayList<>();
    List<IPermission> denied = new ArrayList<>();
    for (IPermission permission : permissions) {
      (permission.isGrantedPermission(context) ? granted : denied).add(permission);
    }
    if (callback != null) callback.onResult(granted, denied);
  }

  public static boolean isGrantedPermissions(Context context, List<IPermission> permissions) {
    for (IPermission permission : permissions) {
      if (!permission.isGrantedPermission(context)) return false;
    }
    return true;
  }

  /** Whether a denied permission may no longer be asked for: denied, and the system offers no rationale. */
  public static boolean isDoNotAskAgainPermissions(Activity activity, List<IPermission> permissions) {
    for (IPermission permission : permissions) {
      if (!permission.isGrantedPermission(activity)
          && !activity.shouldShowRequestPermissionRationale(permission.getPermissionName())) {
        return true;
      }
    }
    return false;
  }

  /** Opens the app's settings page, where the user can grant the permissions. */
  public static void startPermissionActivity(Context context, List<IPermission> permissions) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
