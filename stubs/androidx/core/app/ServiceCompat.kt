// Stand-in for androidx.core.app.ServiceCompat (androidx.core:core, Android only).
package androidx.core.app

import android.app.Notification
import android.app.Service

object ServiceCompat {
    const val STOP_FOREGROUND_REMOVE = Service.STOP_FOREGROUND_REMOVE

    /**
     * Always passes the type; androidx drops it before Android 10.
     */
    fun startForeground(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) =
        service.startForeground(id, notification, foregroundServiceType)

    fun stopForeground(service: Service, flags: Int) = service.stopForeground(flags)
}
