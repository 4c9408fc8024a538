/*
 * Bridges the app's Permission enum to the XXPermissions library. Each call maps the enum values
 * to library permission objects through toIPermissionList, and request maps the library's granted
 * and denied lists back to enum values.
 */
package com.yy.myuko.core.permissions

import android.app.Activity
import android.content.Context
import com.hjq.permissions.XXPermissions

object KmpPermissions {

    fun request(
        context: Context,
        permissions: Array<Permission>,
        result: (List<Permission>, List<Permission>) -> Unit,
    ) {
        // Both callback lists are filtered from the requested array, so only values that were
        // requested come back.
        XXPermissions.with(context)
            .permissions(permissions.toList().toIPermissionList())
            .request { grantedList, deniedList ->
                result(
                    grantedList.toPermissionList(permissions.toList()),
                    deniedList.toPermissionList(permissions.toList()),
                )
            }
    }

    fun isGrantedPermissions(context: Context, vararg permissions: Permission): Boolean =
        XXPermissions.isGrantedPermissions(context, permissions.toList().toIPermissionList())

    /**
     * The context must be an Activity; any other Context fails the cast with ClassCastException.
     */
    fun isDoNotAskAgainPermissions(context: Context, vararg permissions: Permission): Boolean =
        XXPermissions.isDoNotAskAgainPermissions(
            context as Activity,
            permissions.toList().toIPermissionList(),
        )

    fun openAppSettingsPermissionPage(context: Context, vararg permissions: Permission) {
        XXPermissions.startPermissionActivity(
            context,
            permissions.toList().toIPermissionList(),
        )
    }
}
