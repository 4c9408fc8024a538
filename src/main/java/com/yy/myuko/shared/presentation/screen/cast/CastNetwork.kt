package com.yy.myuko.shared.presentation.screen.cast

/** The platform side of the cast notification permission: SDK level, current grant and the request. */
interface CastNotificationPermissionGateway {
    val sdkInt: Int

    fun isGranted(): Boolean

    fun request(onResult: (Boolean) -> Unit)
}

/** Which network the phone is on, to notice a switch to another Wi-Fi. */
data class CastWifiNetworkKey(
    val networkId: String,
    val isWifi: Boolean,
)

/** Android 10 (API 29) and later give the SSID only with fine location; earlier either location grant does. */
internal fun hasCastWifiSsidPermission(
    sdkInt: Int,
    fineLocationGranted: Boolean,
    coarseLocationGranted: Boolean,
): Boolean = if (sdkInt >= 29) fineLocationGranted else fineLocationGranted || coarseLocationGranted

/** Drops the quotes Android puts around an SSID; the system's unknown-SSID value and blanks read as null. */
internal fun String?.normalizeCastWifiSsid(): String? {
    val ssid = this?.trim()?.removeSurrounding("\"")?.trim() ?: return null
    return ssid.takeIf { it.isNotEmpty() && it != UNKNOWN_SSID }
}

private const val UNKNOWN_SSID = "<unknown ssid>"
