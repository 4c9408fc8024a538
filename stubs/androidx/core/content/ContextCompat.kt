// Stand-in for androidx.core.content.ContextCompat (androidx.core:core, Android only).
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object ContextCompat {
    const val RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED

    fun registerReceiver(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? =
        context.registerReceiver(receiver, filter, flags)

    /**
     * No SDK check; androidx falls back to startService before Android 8.
     */
    fun startForegroundService(context: Context, intent: Intent): ComponentName? = context.startForegroundService(intent)
}
