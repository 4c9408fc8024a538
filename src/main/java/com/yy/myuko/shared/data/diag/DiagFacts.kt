/*
 * Gathers the key-value facts that a diagnostics report carries, in four groups: version, device,
 * network and runtime environment. BasicDiagFacts fills them from the build config and JVM system
 * properties. AndroidDiagFacts keeps that version group but replaces the device, network and env
 * groups with Android readings. The *Info methods forward to the plain ones by default, so an
 * override of a plain method is seen under both names. Values that cannot be read become "unknown"
 * rather than null, so each map holds only strings.
 */
package com.yy.myuko.shared.data.diag

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.shared.data.app.ClientBuildInfo

/** The facts a diagnostics report carries: version, device, network and runtime environment. */
interface DiagFacts {
    fun version(): Map<String, String>

    fun device(): Map<String, String>

    fun network(): Map<String, String>

    fun env(): Map<String, String>

    /**
     * The four *Info defaults only forward, so an implementer needs to override just version(),
     * device(), network() and env().
     */
    fun versionInfo(): Map<String, String> = version()

    fun deviceInfo(): Map<String, String> = device()

    fun networkInfo(): Map<String, String> = network()

    fun envInfo(): Map<String, String> = env()
}

/** Facts without a platform context: build and JVM only. */
open class BasicDiagFacts : DiagFacts {
    override fun version(): Map<String, String> = buildMap {
        put("app_ver", MyukoBuildConfig.versionName)
        put("version_code", ClientBuildInfo.versionCode.toString())
        // A null patch version, meaning no patch is loaded, is written as "none".
        put("patch", ClientBuildInfo.loadedPatchVersion ?: "none")
        put("profile", MyukoBuildConfig.profile.toString())
    }

    override fun device(): Map<String, String> = buildMap {
        // System.getProperty gives null for an unset key, and then "unknown" is used.
        put("os", System.getProperty("os.name") ?: "unknown")
        put("os_ver", System.getProperty("os.version") ?: "unknown")
        put("arch", System.getProperty("os.arch") ?: "unknown")
    }

    override fun network(): Map<String, String> = mapOf("net" to "unknown")

    override fun env(): Map<String, String> = mapOf("runtime_env" to "jvm")
}

/** Facts of the Android process: adds the device model, the active network and the ring log state. */
class AndroidDiagFacts(
    private val app: Application,
    private val ringLog: RingLog?,
) : BasicDiagFacts() {
    /** The Sentry boot status, set once the boot checks ran. */
    @Volatile
    var sentryInit: Map<String, String> = emptyMap()

    override fun device(): Map<String, String> = buildMap {
        put("brand", Build.BRAND ?: "unknown")
        put("model", Build.MODEL ?: "unknown")
        put("sdk", Build.VERSION.SDK_INT.toString())
        // Takes only the first entry of the supported ABIs, and uses "unknown" when the array is
        // null or empty.
        put("abi", Build.SUPPORTED_ABIS?.firstOrNull() ?: "unknown")
    }

    override fun network(): Map<String, String> {
        // "unknown" means the connectivity service could not be had. "none" below means there is
        // no active network or no capabilities for it.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return mapOf("net" to "unknown")
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return mapOf("net" to "none")
        // The first matching transport wins, so a network that has both Wi-Fi and cellular
        // transports reports "wifi".
        val net = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        // "validated" is "true" or "false" as the string form of NET_CAPABILITY_VALIDATED.
        return mapOf(
            "net" to net,
            "validated" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).toString(),
        )
    }

    override fun env(): Map<String, String> = buildMap {
        put("runtime_env", "android")
        // "ok" only when a ring log exists and its file is usable; a null ring log gives
        // "unsupported".
        put("ring_file", if (ringLog?.fileUsable == true) "ok" else "unsupported")
        // Added last, so any sentryInit key that is also "runtime_env" or "ring_file" replaces the
        // value put above.
        putAll(sentryInit)
    }
}
