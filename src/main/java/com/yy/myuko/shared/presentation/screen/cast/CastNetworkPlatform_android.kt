/*
 * Android side of cast networking: it requests notification permission, reports whether the
 * default network is Wi‑Fi or Ethernet, reads the Wi‑Fi SSID and opens system settings screens.
 * Two callbackFlow observers register a default-network callback and unregister it on close. One
 * emits a deduplicated local-network boolean. The other emits a key for the network it tracks in a
 * captured variable. A shared-preferences flag lets the background-run guide return true at most
 * once, and most system calls are wrapped in runCatching so failures become false, null or "none".
 */
package com.yy.myuko.shared.presentation.screen.cast

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.yy.myuko.core.permissions.KmpPermissions
import com.yy.myuko.core.permissions.Permission
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * A null context counts as denied. Otherwise KmpPermissions is wrapped in a gateway so that
 * ensureCastNotificationPermission makes the decision without touching Android APIs itself.
 */
fun requestCastNotificationPermission(
    context: Context?,
    onGranted: () -> Unit,
    onDenied: () -> Unit,
) {
    if (context == null) {
        onDenied()
        return
    }
    ensureCastNotificationPermission(
        gateway = object : CastNotificationPermissionGateway {
            // Read once, when the gateway object is built.
            override val sdkInt: Int = Build.VERSION.SDK_INT

            override fun isGranted(): Boolean =
                KmpPermissions.isGrantedPermissions(context, Permission.Notifications)

            override fun request(onResult: (Boolean) -> Unit) {
                // The result is granted only if Notifications is in the granted collection; the
                // second callback argument is ignored.
                KmpPermissions.request(context, arrayOf(Permission.Notifications)) { granted, _ ->
                    onResult(Permission.Notifications in granted)
                }
            }
        },
        onGranted = onGranted,
        onDenied = onDenied,
    )
}

// 通知权限仅在 Android 13 及以上需要运行时申请，更低版本直接视为已授权。
fun ensureCastNotificationPermission(
    gateway: CastNotificationPermissionGateway,
    onGranted: () -> Unit,
    onDenied: () -> Unit,
) {
    // With sdkInt 32 the check stops before isGranted and onGranted runs at once. On 33 or later,
    // if permission is already granted, onGranted also runs synchronously. Only the request path
    // defers the decision to its callback.
    if (gateway.sdkInt >= Build.VERSION_CODES.TIRAMISU && !gateway.isGranted()) {
        gateway.request { granted ->
            if (granted) onGranted() else onDenied()
        }
        // Without this return, onGranted would also fire before the user answers the request.
        return
    }
    onGranted()
}

val isCastDiscoverySupported: Boolean = true

/**
 * Returns false when the context, the service or the active network is missing. Only a Wi‑Fi or
 * Ethernet transport on the default network returns true.
 */
fun hasCastLocalNetwork(context: Context?): Boolean {
    val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (manager == null) return false
    val capabilities = manager.activeNetwork?.let(manager::getNetworkCapabilities)
        ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
}

fun openCastWifiSettings(context: Context?) {
    context?.run {
        // FLAG_ACTIVITY_NEW_TASK lets the screen start from a non-Activity context.
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

fun openCastBackgroundRunSettings(context: Context?) {
    context?.run {
        // The battery-optimization list is tried first. If startActivity throws, this app's
        // details screen is opened instead. A failure there is swallowed as well.
        val opened = runCatching {
            startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
        if (!opened) {
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}

/**
 * Preferences file and key for the one-time background-run guide flag used by
 * takeCastBackgroundRunGuide.
 */
private const val GUIDE_PREFS = "cast_background_guide"
private const val GUIDE_SHOWN_KEY = "shown"

fun readCastWifiSsid(context: Context?): String? {
    val ctx = context ?: return null
    // Both location grants and the SDK level go to hasCastWifiSsidPermission. When it returns
    // false, no network or Wi‑Fi service is queried.
    if (
        !hasCastWifiSsidPermission(
            sdkInt = Build.VERSION.SDK_INT,
            fineLocationGranted = ctx.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED,
            coarseLocationGranted = ctx.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    ) return null

    // Any exception inside this block becomes null, which still passes through
    // normalizeCastWifiSsid like a raw SSID.
    return runCatching {
        val connectivity = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = connectivity?.activeNetwork
        // takeIf skips the capabilities query when there is no active network.
        val capabilities = connectivity?.takeIf { network != null }
            ?.getNetworkCapabilities(network)
        // Only a default network with a Wi‑Fi transport goes on to read the SSID; Ethernet or
        // cellular give null.
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) {
            return@runCatching null
        }
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        wifi?.connectionInfo?.ssid
    }.getOrNull().normalizeCastWifiSsid()
}

private fun isCastLocalTransport(capabilities: NetworkCapabilities): Boolean =
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

/**
 * Returns true only on the first call made while the app is not exempt from battery optimizations.
 * A null context, a missing service or a failed query returns false. While the app is exempt the
 * flag is left unset, so the guide can still appear on a later call.
 */
internal fun takeCastBackgroundRunGuide(context: Context?): Boolean {
    val ctx = context ?: return false
    val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
    val ignoring = runCatching {
        powerManager.isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrNull() ?: return false
    if (ignoring) return false
    val prefs = ctx.getSharedPreferences(GUIDE_PREFS, Context.MODE_PRIVATE)
    if (prefs.getBoolean(GUIDE_SHOWN_KEY, false)) return false
    // The flag is written before returning true, so every later call returns false.
    prefs.edit().putBoolean(GUIDE_SHOWN_KEY, true).apply()
    return true
}

fun castNetworkKind(context: Context?): String {
    val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return "none"
    val capabilities = runCatching {
        cm.activeNetwork?.let(cm::getNetworkCapabilities)
    }.getOrNull()
        ?: return "none"
    // Order decides the label: a network with both VPN and Wi‑Fi transports reports "vpn", and
    // Wi‑Fi wins over Ethernet.
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
        else -> "none"
    }
}

/**
 * The first value is sent before any callback is registered. If the service is missing, the flow
 * closes after that one value. distinctUntilChanged turns true, true, false into true, false.
 */
fun observeCastLocalNetwork(context: Context?): Flow<Boolean> = callbackFlow {
    trySend(hasCastLocalNetwork(context))

    val connectivity = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (connectivity == null) {
        close()
        return@callbackFlow
    }

    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = emitCurrentState()

        override fun onLost(network: Network) = emitCurrentState()

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) = emitCurrentState()

        // Re-reads the current default network instead of using the callback's argument, so onLost
        // reports the state of whatever is active afterwards.
        private fun emitCurrentState() {
            trySend(
                connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
                    ?.let(::isCastLocalTransport)
                    ?: false,
            )
        }
    }
    // If registration throws, the flow stays open with only its initial value, and awaitClose
    // skips unregistering.
    val registered = runCatching {
        connectivity.registerDefaultNetworkCallback(callback)
    }.isSuccess

    awaitClose {
        if (registered) {
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
    }
}.distinctUntilChanged()

/**
 * Emits null and closes when the service is missing. Otherwise it first emits a key for the active
 * network, or null when there is none.
 */
fun observeCastWifiNetworkKey(context: Context?): Flow<CastWifiNetworkKey?> =
    callbackFlow {
        val connectivity = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivity == null) {
            trySend(null)
            close()
            return@callbackFlow
        }

        // currentNetwork is shared by all three callbacks and decides which events are reported.
        var currentNetwork = runCatching { connectivity.activeNetwork }.getOrNull()
        trySend(
            currentNetwork?.let {
                castWifiNetworkKey(
                    network = it,
                    capabilities = runCatching {
                        connectivity.getNetworkCapabilities(it)
                    }.getOrNull(),
                )
            },
        )

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                currentNetwork = network
                emit(network)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                val current = currentNetwork
                // Once a network is tracked, capability changes for other networks are ignored.
                if (current == null || current == network) {
                    currentNetwork = network
                    emit(network, networkCapabilities)
                }
            }

            override fun onLost(network: Network) {
                // Losing an untracked network emits nothing. Losing the tracked one switches to
                // the active network and emits its key, or null when there is none.
                if (currentNetwork == network) {
                    val fallback = runCatching { connectivity.activeNetwork }.getOrNull()
                    currentNetwork = fallback
                    trySend(
                        fallback?.let {
                            castWifiNetworkKey(
                                network = it,
                                capabilities = runCatching {
                                    connectivity.getNetworkCapabilities(it)
                                }.getOrNull(),
                            )
                        },
                    )
                }
            }

            // Uses the capabilities given by onCapabilitiesChanged. Otherwise it queries them, and
            // a failed query yields isWifi false.
            private fun emit(network: Network, capabilities: NetworkCapabilities? = null) {
                trySend(
                    castWifiNetworkKey(
                        network = network,
                        capabilities = capabilities ?: runCatching {
                            connectivity.getNetworkCapabilities(network)
                        }.getOrNull(),
                    ),
                )
            }
        }
        val registered = runCatching {
            connectivity.registerDefaultNetworkCallback(callback)
        }.isSuccess

        awaitClose {
            if (registered) {
                runCatching { connectivity.unregisterNetworkCallback(callback) }
            }
        }
    }

/**
 * networkId is the Network's toString. Null capabilities give isWifi false.
 */
private fun castWifiNetworkKey(
    network: Network,
    capabilities: NetworkCapabilities?,
): CastWifiNetworkKey = CastWifiNetworkKey(
    networkId = network.toString(),
    isWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
)
