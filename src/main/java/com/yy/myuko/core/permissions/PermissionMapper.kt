/*
 * Holds the single table from each Permission enum value to its XXPermissions objects and converts
 * in both directions. Enum lists are flattened into library lists for requests and checks, and
 * library result lists are turned back into enum values by permission name. The table is built
 * lazily on first use and shared by all conversions.
 */
package com.yy.myuko.core.permissions

import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission

// 权限清单统一内部维护
private val permissionMap by lazy { buildPermissionMap() }

private fun buildPermissionMap(): MutableMap<Permission, List<IPermission>> {
    val map = mutableMapOf<Permission, List<IPermission>>()
    Permission.entries.forEach { p ->
        val list = when (p) {
            Permission.Camera -> listOf(PermissionLists.getCameraPermission())
            Permission.Microphone -> listOf(PermissionLists.getRecordAudioPermission())
            Permission.Storage -> listOf(PermissionLists.getManageExternalStoragePermission())
            Permission.MediaAudio -> listOf(PermissionLists.getReadMediaAudioPermission())
            Permission.MediaVideo -> listOf(PermissionLists.getReadMediaVideoPermission())
            Permission.MediaImages -> listOf(PermissionLists.getReadMediaImagesPermission())
            Permission.LocationCoarse -> listOf(PermissionLists.getAccessCoarseLocationPermission())
            Permission.LocationFine -> listOf(PermissionLists.getAccessFineLocationPermission())
            Permission.LocationBackground -> listOf(PermissionLists.getAccessBackgroundLocationPermission())
            Permission.BluetoothConnect -> listOf(PermissionLists.getBluetoothConnectPermission())
            Permission.BluetoothScan -> listOf(PermissionLists.getBluetoothScanPermission())
            Permission.BluetoothAdvertise -> listOf(PermissionLists.getBluetoothAdvertisePermission())
            Permission.NearbyWifi -> listOf(PermissionLists.getNearbyWifiDevicesPermission())
            Permission.Sensors -> listOf(PermissionLists.getBodySensorsPermission())
            Permission.Motion -> listOf(PermissionLists.getActivityRecognitionPermission())
            Permission.Notifications -> listOf(PermissionLists.getPostNotificationsPermission())
            Permission.Contacts -> listOf(PermissionLists.getReadContactsPermission())
            Permission.Calendar -> listOf(PermissionLists.getReadCalendarPermission())
            Permission.CallLog -> listOf(PermissionLists.getReadCallLogPermission())
            Permission.Phone -> listOf(PermissionLists.getCallPhonePermission())
            Permission.Sms -> listOf(PermissionLists.getSendSmsPermission())
            Permission.ReadPhoneState -> listOf(PermissionLists.getReadPhoneStatePermission())
            Permission.IgnoreBatteryOptimizations -> listOf(PermissionLists.getRequestIgnoreBatteryOptimizationsPermission())
            Permission.SystemAlertWindow -> listOf(PermissionLists.getSystemAlertWindowPermission())
            Permission.PictureInPicture -> listOf(PermissionLists.getPictureInPicturePermission())
            Permission.RequestInstallPackages -> listOf(PermissionLists.getRequestInstallPackagesPermission())
            Permission.GetInstalledApps -> listOf(PermissionLists.getGetInstalledAppsPermission())
            Permission.Shortcut -> listOf(getInstallShortcutPermission())
            Permission.Internet -> listOf(getInternetPermission())
            // BackgroundTasks maps to the same library permission as IgnoreBatteryOptimizations. A
            // result carrying that name therefore keeps whichever of the two was requested, or
            // both.
            Permission.BackgroundTasks -> listOf(PermissionLists.getRequestIgnoreBatteryOptimizationsPermission())
        }
        map[p] = list
    }
    return map
}

/**
 * Throws IllegalStateException when the map holds no entry for the value.
 */
fun Permission.toIPermission(): List<IPermission> = permissionMap[this] ?: error("未找到权限：$this")
fun List<Permission>.toIPermissionList() = map { it.toIPermission() }.flatten()
/**
 * A requested value is kept only when every one of its library permissions has its name in the
 * returned list; a value mapping to an empty list would be kept as well. Example: requesting
 * Camera and Microphone with only the camera permission in the returned list yields [Camera].
 */
fun List<IPermission>.toPermissionList(previousList: List<Permission>) =
    map { it.permissionName }.toSet().let { grantedPermissionName ->
        previousList.filter { permission ->
            permission.toIPermission().takeIf { it.isNotEmpty() }
                ?.all { iPermission -> iPermission.permissionName in grantedPermissionName } ?: true
        }
    }
