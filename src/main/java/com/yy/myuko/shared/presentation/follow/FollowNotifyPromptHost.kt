/*
 * Shows a one-time dialog to a signed-in user whose app notifications are off, and can lead them
 * to the system notification settings. Dependencies come from Koin when it is running. Without the
 * prompt store or the auth repository, nothing is drawn. The per-account flag lives in
 * FollowNotifyPromptStore, and either button sets it.
 */
package com.yy.myuko.shared.presentation.follow

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.follow.FollowNotifyPromptStore
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import org.koin.mp.KoinPlatform

/**
 * Only a definite false counts as off; a null context or a missing service reads as not off, so no
 * prompt shows.
 */
private fun notificationsOff(context: Context?): Boolean =
    context?.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == false

private fun openNotificationSettings(context: Context?) {
    context ?: return
    // A failure to start the settings screen is swallowed. The new-task flag lets a non-Activity
    // context start the screen.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Asks a signed-in user whose notifications are off, once per account, to turn them on so that
 * updates of the series they follow reach them.
 */
@Composable
fun FollowNotifyPromptHost() {
    val koin = remember { runCatching { KoinPlatform.getKoinOrNull() }.getOrNull() }
    val store = remember(koin) { koin?.getOrNull<FollowNotifyPromptStore>() } ?: return
    val auth = remember(koin) { koin?.getOrNull<AuthRepository>() } ?: return
    val context = remember(koin) { koin?.getOrNull<Context>() }
    val loginState by auth.loginState.collectAsState()
    val owner = RawResponseCache.ownerKeyOf(loginState)
    // The initial value is computed once per owner, so switching accounts checks the stored flag
    // and the notification setting again.
    var visible by remember(owner) { mutableStateOf(owner != null && !store.isPrompted(owner) && notificationsOff(context)) }
    // When signed out, nothing is drawn; this comes after the remembered state above so that its
    // order stays the same.
    if (owner == null) return
    val close = {
        store.markPrompted(owner)
        visible = false
    }
    ConfirmDialog(
        visible = visible,
        onDismiss = close,
        onConfirm = {
            close()
            openNotificationSettings(context)
        },
        confirmText = "开启",
        content = followNotifyPromptMessage,
    )
}
