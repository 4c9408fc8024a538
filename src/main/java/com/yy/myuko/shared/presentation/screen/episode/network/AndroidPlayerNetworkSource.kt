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

import com.yy.myuko.core.permissions.KmpPermissions
import com.yy.myuko.core.permissions.Permission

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
     * Stays Unknown until the first resolution, and for good if no ConnectivityManager exists or
     * registration fails.
     */
    private val mutableCurrent = MutableStateFlow(AndroidPlayerNetworkType.Unknown)
    val current: StateFlow<AndroidPlayerNetworkType> = mutableCurrent.asStateFlow()

    /**
     * All fields below are read and written only on the main thread, so they need no locking.
     */
    private var started = false
    private var boundTelephonyManager: TelephonyManager? = null
    private var radioListener: PhoneStateListener? = null
    private var activeDataListener: PhoneStateListener? = null
    private var currentDefaultNetwork: Network? = null
    private var inputs = AndroidPlayerNetworkInputs()

    fun hasReadPhoneStatePermission(): Boolean =
        KmpPermissions.isGrantedPermissions(app, Permission.ReadPhoneState)

    internal fun start() {
        if (started) {
            return
        }
        // Set before any early return, so a failed start is never retried.
        started = true
        val manager = connectivityManager
        if (manager == null) {
            publish(AndroidPlayerNetworkType.Unknown)
            return
        }
        synchronizePhoneStatePermission()
        val callback = networkCallback
        try {
            // From O on, callbacks arrive on mainHandler. Before O they arrive on another thread,
            // and runOnMainThread posts them over.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Publishes the current default network right away instead of waiting for the first
        // callback.
        refreshDefaultNetwork()
    }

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
            // ignored. With none known, this network is adopted.
            if (currentDefaultNetwork != null && currentDefaultNetwork != network) {
                return@runOnMainThread
            }
            currentDefaultNetwork = network
            applyCapabilities(networkCapabilities)
        }

        override fun onLost(network: Network) = runOnMainThread {
            if (currentDefaultNetwork == network) {
                currentDefaultNetwork = null
            }
            // Passes the lost network so the refresh will not pick it again, even if activeNetwork
            // still reports it.
            refreshDefaultNetwork(lostNetwork = network)
        }
    }

    /**
     * Must stay below networkCallback. Initializers and init blocks run in order, and start may
     * run synchronously here.
     */
    init {
        runOnMainThread(::start)
    }

    private fun applyCapabilities(capabilities: NetworkCapabilities?) {
        synchronizePhoneStatePermission()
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
        reconcileRadioListener()
        publishResolvedState()
    }

    private fun bindRadioListener(subscriptionId: Int) {
        val base = baseTelephonyManager ?: return
        val manager = base.createForSubscriptionId(subscriptionId) ?: return
        // Without permission this read throws, so the generic Cellular type is used instead.
        val initialCellularType = try {
            manager.dataNetworkType.toAndroidPlayerNetworkType()
        } catch (_: SecurityException) {
            AndroidPlayerNetworkType.Cellular
        }
        // Recorded before listen() so the first callbacks pass the subscription check in
        // updateRadioType.
        inputs = inputs.copy(
            radioSubscriptionId = subscriptionId,
            cellularType = initialCellularType,
        )
        // R and later report display info, such as 5G overlays. Older versions only report the raw
        // data network type.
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
            // Both listener fields stay null, so the next reconcile tries to bind again.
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
        publish(resolveAndroidPlayerNetworkState(inputs).type)
    }

    private fun reconcileRadioListener() {
        val resolved = resolveAndroidPlayerNetworkState(inputs)
        val targetSubscriptionId = resolved.dataSubscriptionId
        // The radioListener check makes a failed earlier bind retry even when the subscription id
        // is unchanged.
        if (inputs.radioSubscriptionId == targetSubscriptionId && radioListener != null) {
            return
        }
        unbindRadioListener()
        // With no target subscription, the radio listener stays unbound and the cellular type
        // stays generic.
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
        refreshNetwork(currentDefaultNetwork)
    }

    private fun refreshNetwork(network: Network?) {
        // A null network or null capabilities still updates the inputs, so transport and ids are
        // refreshed together.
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
        // Set before listen() and cleared if it throws, so a later grant can register again.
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
            // Posting keeps every state change on the main thread, whatever thread the caller is
            // on.
            mainHandler.post(action)
        }
    }

    private fun synchronizePhoneStatePermission() {
        val granted = hasReadPhoneStatePermission()
        // Acts only on permission changes. Revoking drops the active data id and both telephony
        // listeners.
        if (inputs.hasReadPhoneStatePermission == granted) {
            return
        }
        inputs = inputs.copy(
            hasReadPhoneStatePermission = granted,
            activeDataSubscriptionId = if (granted) currentActiveDataSubscriptionId() else null,
        )
        if (granted) {
            registerActiveDataListener()
        } else {
            unregisterActiveDataListener()
            unbindRadioListener()
        }
    }

    private fun unbindRadioListener() {
        // Must unregister on the manager it was bound to, because that manager is scoped to the
        // subscription.
        radioListener?.let { listener ->
            boundTelephonyManager?.listen(listener, PhoneStateListener.LISTEN_NONE)
        }
        boundTelephonyManager = null
        radioListener = null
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
