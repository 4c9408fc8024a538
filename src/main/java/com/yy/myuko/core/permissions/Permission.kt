package com.yy.myuko.core.permissions

import com.hjq.permissions.permission.base.IPermission

/**
 * 应用可申请的权限，平台无关；Android 上经 [toIPermission] 映射到具体的系统权限。
 */
enum class Permission {
    Camera,
    Microphone,
    Storage,
    MediaAudio,
    MediaVideo,
    MediaImages,
    LocationCoarse,
    LocationFine,
    LocationBackground,
    BluetoothConnect,
    BluetoothScan,
    BluetoothAdvertise,
    NearbyWifi,
    Sensors,
    Motion,
    Notifications,
    Contacts,
    Calendar,
    CallLog,
    Phone,
    Sms,
    ReadPhoneState,
    IgnoreBatteryOptimizations,
    SystemAlertWindow,
    PictureInPicture,
    RequestInstallPackages,
    GetInstalledApps,
    Shortcut,
    Internet,
    BackgroundTasks,
}

/** Install-time permission to add launcher shortcuts; checked like any other by name. */
internal fun getInstallShortcutPermission(): IPermission =
    IPermission { "com.android.launcher.permission.INSTALL_SHORTCUT" }

/** Install-time network permission; checked like any other by name. */
internal fun getInternetPermission(): IPermission = IPermission { android.Manifest.permission.INTERNET }
