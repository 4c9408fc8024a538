/*
 * Asks for the notification permission for downloads only when needed, by wrapping the SDK level
 * and KmpPermissions in a gateway that requestDownloadNotificationPermissionIfNeeded checks.
 */
package com.yy.myuko.shared.presentation.screen.download

import android.content.Context
import android.os.Build

import com.yy.myuko.core.permissions.KmpPermissions
import com.yy.myuko.core.permissions.Permission

internal fun requestDownloadNotificationPermission(context: Context?) {
    // A null context ends the call with no check and no request.
    if (context == null) return
    // Any exception from the check or the request is caught here, so callers never see it.
    runCatching {
        requestDownloadNotificationPermissionIfNeeded(
            object : DownloadNotificationPermissionGateway {
                override val sdkInt: Int = Build.VERSION.SDK_INT

                override fun isGranted(): Boolean =
                    KmpPermissions.isGrantedPermissions(context, Permission.Notifications)

                override fun request() {
                    KmpPermissions.request(context, arrayOf(Permission.Notifications)) { _, _ -> }
                }
            },
        )
    }
}

/** 仅在 API 33 及以上且尚未授权时发起通知权限申请；发起了申请则返回 true。 */
fun requestDownloadNotificationPermissionIfNeeded(gateway: DownloadNotificationPermissionGateway): Boolean {
    // Below API 33 there is no request; for example, an sdkInt of 32 returns false.
    if (gateway.sdkInt < 33) return false
    if (gateway.isGranted()) return false
    gateway.request()
    return true
}

/** 通知权限的系统入口：系统版本、是否已授权、发起申请。 */
interface DownloadNotificationPermissionGateway {
    val sdkInt: Int

    fun isGranted(): Boolean

    fun request()
}
