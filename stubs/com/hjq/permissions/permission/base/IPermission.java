// Stand-in for com.hjq.permissions.permission.base.IPermission (XXPermissions): one permission, by name, with its grant state read from the Android context.
package com.hjq.permissions.permission.base;

import android.content.Context;
import android.content.pm.PackageManager;

public interface IPermission {
  String getPermissionName();

  default boolean isGrantedPermission(Context context) {
    return context.checkSelfPermission(getPermissionName()) == PackageManager.PERMISSION_GRANTED;
  }
}
