/*
 * Tracks Android's default network and publishes a player network type through a StateFlow, down
 * to 2G–5G for cellular when a phone-state listener is bound to the SIM carrying data.
 * Connectivity callbacks and telephony listeners all write into one AndroidPlayerNetworkInputs
 * snapshot. After each change, resolveAndroidPlayerNetworkState turns that snapshot into the type
 * to publish and the subscription whose radio should be watched. reconcileRadioListener runs
 * before publishing, so the published type already reflects a freshly bound listener's initial
 * generation. Phone-state permission is polled on each refresh, which adds or drops the telephony
 * listeners, and androidPlayerNetworkSource hands out one instance per process.
 */
package com.yy.myuko.shared.presentation.screen.episode.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.TelephonyDisplayInfo
import android.net.TelephonyNetworkSpecifier

import com.yy.myuko.core.permissions.KmpPermissions
import com.yy.myuko.core.permissions.Permission
import com.yy.myuko.core.platform.logger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 跟随 Android 默认数据网络，动态监听当前 Network 对应的 SIM 无线电格式。
 */
internal class AndroidPlayerNetworkSource(context: Context) {
    // 所有状态变更回到主线程处理。
    private val app = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val baseTelephonyManager =
        app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /**
     * Starts at Unknown and stays there until the first resolution, or when no ConnectivityManager
     * is available.
     */
    private val mutableCurrent = MutableStateFlow(AndroidPlayerNetworkType.Unknown)
    val current: StateFlow<AndroidPlayerNetworkType> = mutableCurrent.asStateFlow()

    /**
     * Makes start idempotent; it is set before registration, so a failed registration is not
     * retried.
     */
    private var started = false
    /**
     * The subscription-specific manager the radio listener was registered on; unregistering must
     * go through this same manager.
     */
    private var boundTelephonyManager: TelephonyManager? = null
    private var radioListener: PhoneStateListener? = null
    private var activeDataListener: PhoneStateListener? = null
    /**
     * The network the callbacks currently treat as default, used to filter capability updates from
     * other networks.
     */
    private var currentDefaultNetwork: Network? = null
    /**
     * The single mutable snapshot, always replaced whole via copy() so each resolution sees one
     * consistent set of inputs.
     */
    private var inputs = AndroidPlayerNetworkInputs()

    /**
     * Polled at each refresh, because permission changes are noticed only through this check.
     */
    fun hasReadPhoneStatePermission(): Boolean =
        KmpPermissions.isGrantedPermissions(app, Permission.ReadPhoneState)

    internal fun start() {
        if (started) {
            return
        }
        started = true
        val manager = connectivityManager
        if (manager == null) {
            publish(AndroidPlayerNetworkType.Unknown)
            return
        }
        // Runs before registration so the permission flag and the active-data listener are in
        // place before the first resolution.
        synchronizePhoneStatePermission()
        val callback = networkCallback
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ the callbacks are delivered on the main handler; otherwise
                // runOnMainThread inside each callback moves the work there.
                manager.registerDefaultNetworkCallback(callback, mainHandler)
            } else {
                manager.registerDefaultNetworkCallback(callback)
            }
        } catch (error: RuntimeException) {
            networkSourceLogger.w {
                "默认网络监听注册失败，网络类型降级为未知: " +
                    "reason=${error::class.simpleName}"
            }
            publish(AndroidPlayerNetworkType.Unknown)
            return
        }
        // Reads activeNetwork immediately, so a type is published even before the first callback
        // arrives.
        refreshDefaultNetwork()
    }

    /**
     * This property is initialised before the init block below, so start can use it even when it
     * runs synchronously during construction.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnMainThread {
            currentDefaultNetwork = network
            refreshNetwork(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) = runOnMainThread {
            // Once a default network is known, capability updates for any other network are
            // ignored; with none known, the first update adopts its network.
            if (currentDefaultNetwork != null && currentDefaultNetwork != network) {
                return@runOnMainThread
            }
            currentDefaultNetwork = network
            applyCapabilities(networkCapabilities)
        }

        override fun onLost(network: Network) = runOnMainThread {
            // Clears the current network only if that network is the one lost, so losing a stale
            // network does not wipe the current one.
            if (currentDefaultNetwork == network) {
                currentDefaultNetwork = null
            }
            // Passing the lost network as excluded keeps it from being re-adopted, even if
            // activeNetwork or the stored value still points at it.
            refreshDefaultNetwork(lostNetwork = network)
        }
    }

    init {
        // Running inline on the main thread, or posting otherwise, keeps every state change on the
        // main looper without locks.
        runOnMainThread(::start)
    }

    private fun applyCapabilities(capabilities: NetworkCapabilities?) {
        synchronizePhoneStatePermission()
        // Null capabilities map to None, which resolves to Offline.
        val transport = capabilities.toAndroidNetworkTransport()
        val networkSubscriptionId = capabilities.readSubscriptionId()
        inputs = inputs.copy(
            transport = transport,
            networkSubscriptionId = networkSubscriptionId,
            activeDataSubscriptionId = currentActiveDataSubscriptionId(),
            defaultDataSubscriptionId = validSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(),
            ),
        )
        // Must precede publishing, because binding or unbinding changes radioSubscriptionId and
        // cellularType, which the resolver reads.
        reconcileRadioListener()
        publishResolvedState()
    }

    private fun bindRadioListener(subscriptionId: Int) {
        val base = baseTelephonyManager ?: return
        // The per-subscription manager scopes both the initial read and the listener to this SIM.
        val manager = base.createForSubscriptionId(subscriptionId) ?: return
        // Without permission to read the data network type, the generic Cellular is used instead
        // of a generation.
        val initialCellularType = try {
            manager.dataNetworkType.toAndroidPlayerNetworkType()
        } catch (_: SecurityException) {
            AndroidPlayerNetworkType.Cellular
        }
        // radioSubscriptionId is recorded before listening so updateRadioType accepts this
        // listener's callbacks; the resolver also uses the generation only when this id matches
        // the chosen subscription.
        inputs = inputs.copy(
            radioSubscriptionId = subscriptionId,
            cellularType = initialCellularType,
        )
        // API 30+ listens to display info, so 5G overrides are visible; older versions listen to
        // data-connection changes and only get the raw network type.
        val listener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            RadioDisplayInfoListener(
                onRadioDisplayChanged = { info ->
                    updateRadioType(subscriptionId, info.toAndroidPlayerNetworkType())
                },
            )
        } else {
            LegacyRadioTypeListener(
                onRadioTypeChanged = { networkType ->
                    updateRadioType(subscriptionId, networkType.toAndroidPlayerNetworkType())
                },
            )
        }
        val events = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED
        } else {
            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
        }
        try {
            @Suppress("DEPRECATION")
            manager.listen(listener, events)
            boundTelephonyManager = manager
            radioListener = listener
        } catch (_: SecurityException) {
            // Leaves radioListener null, so the next reconcile sees no listener and tries binding
            // again.
            inputs = inputs.copy(
                radioSubscriptionId = null,
                cellularType = AndroidPlayerNetworkType.Cellular,
            )
        }
    }

    private fun currentActiveDataSubscriptionId(): Int? {
        if (!inputs.hasReadPhoneStatePermission) {
            return null
        }
        // Below API 30 the platform getter is not called; the value comes from
        // ActiveDataSubscriptionListener or whatever was stored before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Android 11 以下沿用最近一次记录的值。
            return inputs.activeDataSubscriptionId
        }
        return try {
            validSubscriptionId(SubscriptionManager.getActiveDataSubscriptionId())
        } catch (_: SecurityException) {
            null
        }
    }

    private fun publish(type: AndroidPlayerNetworkType) {
        mutableCurrent.value = type
    }

    private fun publishResolvedState() {
        // Only the type is published; the resolved subscription is used just by
        // reconcileRadioListener.
        publish(resolveAndroidPlayerNetworkState(inputs).type)
    }

    private fun reconcileRadioListener() {
        val resolved = resolveAndroidPlayerNetworkState(inputs)
        val targetSubscriptionId = resolved.dataSubscriptionId
        // Rebinding is skipped only when the listener already exists for the target. For example,
        // with radio bound to 1 and the target now 2, it unbinds and then binds 2; when the target
        // is null (Wi-Fi, or no permission), it only unbinds.
        if (inputs.radioSubscriptionId == targetSubscriptionId && radioListener != null) {
            return
        }
        unbindRadioListener()
        targetSubscriptionId?.let(::bindRadioListener)
    }

    private fun refreshDefaultNetwork(lostNetwork: Network? = null) {
        val manager = connectivityManager ?: return
        synchronizePhoneStatePermission()
        currentDefaultNetwork = defaultNetworkAfterRefresh(
            platformDefaultNetwork = manager.activeNetwork,
            excludedNetwork = lostNetwork,
            currentDefaultNetwork = currentDefaultNetwork,
        )
        // A null network flows through to null capabilities and so publishes Offline.
        refreshNetwork(currentDefaultNetwork)
    }

    private fun refreshNetwork(network: Network?) {
        applyCapabilities(connectivityManager?.getNetworkCapabilities(network))
    }

    private fun registerActiveDataListener() {
        val manager = baseTelephonyManager ?: return
        // 活动数据订阅变化监听仅在 Android 10 及以上注册。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || activeDataListener != null) {
            return
        }
        val listener = ActiveDataSubscriptionListener(
            onActiveDataSubscriptionChanged = { subscriptionId ->
                inputs = inputs.copy(
                    activeDataSubscriptionId = validSubscriptionId(subscriptionId),
                    defaultDataSubscriptionId = validSubscriptionId(
                        SubscriptionManager.getDefaultDataSubscriptionId(),
                    ),
                )
                reconcileRadioListener()
                publishResolvedState()
            },
        )
        // Stored before listen and cleared on SecurityException, so a later grant can try
        // registering again.
        activeDataListener = listener
        try {
            manager.listen(listener, PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE)
        } catch (_: SecurityException) {
            activeDataListener = null
        }
    }

    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    private fun synchronizePhoneStatePermission() {
        val granted = hasReadPhoneStatePermission()
        // Nothing changes unless the permission state has flipped since the last check.
        if (inputs.hasReadPhoneStatePermission == granted) {
            return
        }
        inputs = inputs.copy(
            hasReadPhoneStatePermission = granted,
            activeDataSubscriptionId = if (granted) currentActiveDataSubscriptionId() else null,
        )
        // Revoking drops both telephony listeners; unbinding the radio resets cellularType, so the
        // resolver falls back to the generic type.
        if (granted) {
            registerActiveDataListener()
        } else {
            unregisterActiveDataListener()
            unbindRadioListener()
        }
    }

    private fun unbindRadioListener() {
        radioListener?.let { listener ->
            boundTelephonyManager?.listen(listener, PhoneStateListener.LISTEN_NONE)
        }
        boundTelephonyManager = null
        radioListener = null
        // Resetting the radio fields makes the resolver report generic Cellular until a new
        // listener is bound.
        inputs = inputs.copy(
            radioSubscriptionId = null,
            cellularType = AndroidPlayerNetworkType.Cellular,
        )
    }

    private fun unregisterActiveDataListener() {
        val listener = activeDataListener ?: return
        val manager = baseTelephonyManager
        if (manager != null) {
            manager.listen(listener, PhoneStateListener.LISTEN_NONE)
        }
        activeDataListener = null
    }

    private fun updateRadioType(
        subscriptionId: Int,
        type: AndroidPlayerNetworkType,
    ) {
        // 只接受当前已绑定订阅的回调。
        if (inputs.radioSubscriptionId != subscriptionId) {
            return
        }
        inputs = inputs.copy(cellularType = type)
        publishResolvedState()
    }
}


/**
 * Used here to warn when the default-network callback cannot be registered.
 */
internal val networkSourceLogger = logger("PlayerNetworkSource")

/** 解析结果：网络种类，以及应监听无线电格式的数据订阅（非蜂窝或无权限时为 null）。 */
internal data class AndroidPlayerNetworkState(
    val type: AndroidPlayerNetworkType,
    val dataSubscriptionId: Int?,
)

/**
 * 纯计算：蜂窝网络的数据订阅依次取网络自身的订阅、活动数据订阅、默认数据订阅；只有监听器
 * 绑在该订阅上时才采用它的细分代际，否则为泛化的 Cellular。
 */
internal fun resolveAndroidPlayerNetworkState(inputs: AndroidPlayerNetworkInputs): AndroidPlayerNetworkState =
    when (inputs.transport) {
        AndroidNetworkTransport.Unknown,
        AndroidNetworkTransport.Other -> AndroidPlayerNetworkState(AndroidPlayerNetworkType.Unknown, null)
        AndroidNetworkTransport.None -> AndroidPlayerNetworkState(AndroidPlayerNetworkType.Offline, null)
        AndroidNetworkTransport.Wifi -> AndroidPlayerNetworkState(AndroidPlayerNetworkType.Wifi, null)
        AndroidNetworkTransport.Ethernet -> AndroidPlayerNetworkState(AndroidPlayerNetworkType.Ethernet, null)
        AndroidNetworkTransport.Cellular -> {
            // Without permission, no subscription is chosen, so cellular always resolves to the
            // generic type and no radio listener is bound.
            val subscriptionId = if (inputs.hasReadPhoneStatePermission) {
                // For example, with networkSubscriptionId null, active id 3 and default id 1,
                // subscription 3 is chosen; its generation is used only if radioSubscriptionId is
                // also 3.
                inputs.networkSubscriptionId ?: inputs.activeDataSubscriptionId ?: inputs.defaultDataSubscriptionId
            } else {
                null
            }
            val type = if (subscriptionId != null && inputs.radioSubscriptionId == subscriptionId) {
                inputs.cellularType
            } else {
                AndroidPlayerNetworkType.Cellular
            }
            AndroidPlayerNetworkState(type, subscriptionId)
        }
    }

/** 刷新后的默认网络：优先平台当前默认网络，其次沿用已知网络；刚丢失的网络都不采用。 */
internal fun defaultNetworkAfterRefresh(
    platformDefaultNetwork: Network?,
    excludedNetwork: Network?,
    currentDefaultNetwork: Network?,
): Network? =
    platformDefaultNetwork?.takeIf { it != excludedNetwork }
        ?: currentDefaultNetwork?.takeIf { it != excludedNetwork }

/** 负数（含 INVALID_SUBSCRIPTION_ID）视为无效。 */
internal fun validSubscriptionId(subscriptionId: Int): Int? = subscriptionId.takeIf { it >= 0 }

internal fun NetworkCapabilities?.toAndroidNetworkTransport(): AndroidNetworkTransport = when {
    this == null -> AndroidNetworkTransport.None
    // The checks run in order, so a network advertising both Wi-Fi and cellular transports counts
    // as Wifi.
    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> AndroidNetworkTransport.Wifi
    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> AndroidNetworkTransport.Ethernet
    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> AndroidNetworkTransport.Cellular
    else -> AndroidNetworkTransport.Other
}

/** 蜂窝网络所属的 SIM 订阅；Android 11 以下读不到。 */
internal fun NetworkCapabilities?.readSubscriptionId(): Int? {
    if (this == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    // A network specifier that is not a telephony specifier carries no subscription, so the result
    // is null.
    val specifier = networkSpecifier as? TelephonyNetworkSpecifier ?: return null
    return validSubscriptionId(specifier.subscriptionId)
}

/** TelephonyManager.NETWORK_TYPE_* 到代际。 */
@Suppress("DEPRECATION")
internal fun Int.toAndroidPlayerNetworkType(): AndroidPlayerNetworkType = when (this) {
    // Codes not listed, including NETWORK_TYPE_UNKNOWN, fall through to the generic Cellular.
    TelephonyManager.NETWORK_TYPE_GPRS,
    TelephonyManager.NETWORK_TYPE_EDGE,
    TelephonyManager.NETWORK_TYPE_CDMA,
    TelephonyManager.NETWORK_TYPE_1xRTT,
    TelephonyManager.NETWORK_TYPE_IDEN,
    TelephonyManager.NETWORK_TYPE_GSM -> AndroidPlayerNetworkType.Cellular2G
    TelephonyManager.NETWORK_TYPE_UMTS,
    TelephonyManager.NETWORK_TYPE_EVDO_0,
    TelephonyManager.NETWORK_TYPE_EVDO_A,
    TelephonyManager.NETWORK_TYPE_EVDO_B,
    TelephonyManager.NETWORK_TYPE_HSDPA,
    TelephonyManager.NETWORK_TYPE_HSUPA,
    TelephonyManager.NETWORK_TYPE_HSPA,
    TelephonyManager.NETWORK_TYPE_EHRPD,
    TelephonyManager.NETWORK_TYPE_HSPAP,
    TelephonyManager.NETWORK_TYPE_TD_SCDMA -> AndroidPlayerNetworkType.Cellular3G
    TelephonyManager.NETWORK_TYPE_LTE,
    TelephonyManager.NETWORK_TYPE_IWLAN -> AndroidPlayerNetworkType.Cellular4G
    TelephonyManager.NETWORK_TYPE_NR -> AndroidPlayerNetworkType.Cellular5G
    else -> AndroidPlayerNetworkType.Cellular
}

/** 显示信息里的 5G 叠加（NSA/毫米波/Advanced）算 5G，其余按底层网络类型。 */
@Suppress("DEPRECATION")
internal fun TelephonyDisplayInfo.toAndroidPlayerNetworkType(): AndroidPlayerNetworkType = when (overrideNetworkType) {
    TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA,
    TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE,
    TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> AndroidPlayerNetworkType.Cellular5G
    else -> networkType.toAndroidPlayerNetworkType()
}

/**
 * Adapter that forwards display-info changes to a lambda; it is registered with
 * LISTEN_DISPLAY_INFO_CHANGED on API 30+.
 */
@Suppress("DEPRECATION")
internal class RadioDisplayInfoListener(
    private val onRadioDisplayChanged: (TelephonyDisplayInfo) -> Unit,
) : PhoneStateListener() {
    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
        onRadioDisplayChanged(telephonyDisplayInfo)
    }
}

/**
 * Adapter for older APIs; registered with LISTEN_DATA_CONNECTION_STATE, it ignores the connection
 * state and forwards only the network type.
 */
@Suppress("DEPRECATION")
internal class LegacyRadioTypeListener(
    private val onRadioTypeChanged: (Int) -> Unit,
) : PhoneStateListener() {
    override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
        onRadioTypeChanged(networkType)
    }
}

/**
 * Adapter registered with LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE that forwards the raw id; the
 * caller filters out negative ids.
 */
@Suppress("DEPRECATION")
internal class ActiveDataSubscriptionListener(
    private val onActiveDataSubscriptionChanged: (Int) -> Unit,
) : PhoneStateListener() {
    override fun onActiveDataSubscriptionIdChanged(subId: Int) {
        onActiveDataSubscriptionChanged(subId)
    }
}

/**
 * Volatile so the unsynchronised first read in the double-checked lookup sees a fully published
 * instance.
 */
@Volatile
private var sharedNetworkSource: AndroidPlayerNetworkSource? = null

/** 进程内共用一个数据源（按 applicationContext 创建一次）。 */
internal fun androidPlayerNetworkSource(context: Context): AndroidPlayerNetworkSource =
    sharedNetworkSource ?: synchronized(AndroidNetworkTransport::class.java) {
        // The second check inside the lock stops two threads that both saw null from creating two
        // sources.
        sharedNetworkSource ?: AndroidPlayerNetworkSource(context.applicationContext).also { sharedNetworkSource = it }
    }
