package com.yy.myuko.shared.presentation.widget

import android.os.Build
import com.yy.myuko.core.system.network.NetworkReachability
import org.koin.mp.KoinPlatform

/** The copy a page shows for a failed load while the device has no network. */
const val OFFLINE_ERROR_TEXT = "网络不可用，请检查网络设置后重试"

private val networkCopyMarkers = listOf("网络", "network", "timeout", "超时", "连接")

/** Whether [text] is copy about a network failure (ours or a raw transport message). */
fun isNetworkErrorCopy(text: String): Boolean =
    text == OFFLINE_ERROR_TEXT || networkCopyMarkers.any { text.contains(it, ignoreCase = true) }

/** [message] as it is, or the offline copy when the device has no network at all. */
fun offlineAwareErrorText(message: String): String {
    val reachability = KoinPlatform.getKoinOrNull()?.getOrNull<NetworkReachability>()
    return if (reachability != null && !reachability.isOnline()) OFFLINE_ERROR_TEXT else message
}

@JvmName("offlineAwareErrorTextOf")
fun String.offlineAwareErrorText(): String = offlineAwareErrorText(this)

/** Tells the diagnostics which failure copy a page has put on screen. */
object PageFailureShown {
    var observer: ((String) -> Unit)? = null

    fun report(text: String) {
        observer?.invoke(text)
    }
}

/** The platform's SDK level; Android 13 and later show their own "copied" notice. */
fun platformAndroidSdkInt(): Int = Build.VERSION.SDK_INT

/** Whether the app should tell the user it copied text (the system does it itself from Android 13). */
fun shouldShowAppCopyTip(): Boolean = platformAndroidSdkInt() < 33
