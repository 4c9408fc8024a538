package com.yy.myuko.feature.addressing

import com.yy.myuko.feature.addressing.internal.ListenerAdapter
import com.yy.myuko.feature.addressing.internal.toCommon
import com.yy.myuko.feature.addressing.internal.toFfi
import com.yy.myuko.feature.addressing.internal.toSnapshot
import com.yy.myuko.feature.addressing.log.LogSink
import com.yy.myuko.feature.addressing.model.ClientAttributes
import com.yy.myuko.feature.addressing.model.ClientState
import com.yy.myuko.feature.addressing.model.Endpoint
import com.yy.myuko.feature.addressing.model.EndpointFailureKind
import com.yy.myuko.feature.addressing.model.EnvelopeSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uniffi.addressing_ffi.UniffiAddressingClient
import uniffi.addressing_ffi.UniffiLogLevel
import uniffi.addressing_ffi.UniffiLogSink
import uniffi.addressing_ffi.UniffiPersistence

/**
 * The addressing client over the native one ([UniffiAddressingClient]): resolves the app's
 * endpoint groups from [appId] and [initConfigB64], keeps its state in [persistence] and logs to
 * [logSink]. Its state, endpoint groups and envelope are published as [StateFlow]s, updated by the
 * native listener.
 *
 * Creating it loads the native library; where that fails the constructor throws.
 *
 * @param realProbe whether the real entry probe is on for this process.
 */
class AddressingClient(
    appId: String,
    initConfigB64: String,
    persistence: Persistence,
    logSink: LogSink,
    attributes: ClientAttributes,
    val realProbe: Boolean,
) : AutoCloseable {
    private val stateFlow = MutableStateFlow(ClientState.Idle)
    private val groupsFlow = MutableStateFlow<Map<String, List<Endpoint>>>(emptyMap())
    private val envelopeFlow = MutableStateFlow(
        EnvelopeSnapshot(
            configVersion = "",
            tenantId = "",
            appId = appId,
            ttl = 0,
            resolvedAtSec = 0L,
            keyId = "",
            releaseId = "",
            grayRelease = false,
            signed = false,
        ),
    )

    private val inner = UniffiAddressingClient(
        appId,
        initConfigB64,
        PersistenceAdapter(persistence),
        ListenerAdapter(stateFlow, groupsFlow, envelopeFlow),
        LogSinkAdapter(logSink),
        attributes.toFfi(),
    )

    /** The client's state. */
    val state: StateFlow<ClientState> = stateFlow.asStateFlow()

    /** Endpoints by group key. */
    val groups: StateFlow<Map<String, List<Endpoint>>> = groupsFlow.asStateFlow()

    /** The last envelope the client resolved. */
    val envelope: StateFlow<EnvelopeSnapshot> = envelopeFlow.asStateFlow()

    init {
        // What the native client already holds (e.g. restored from persistence) before any
        // listener callback.
        stateFlow.value = inner.state().toCommon()
        groupsFlow.value = inner.endpointGroups().mapValues { (_, eps) -> eps.map { it.toCommon() } }
        inner.envelope()?.let { envelopeFlow.value = it.toSnapshot() }
    }

    /** The endpoints of [groupKey], best first; empty when the group is unknown. */
    fun endpoints(groupKey: String): List<Endpoint> = inner.endpoints(groupKey).map { it.toCommon() }

    /** Tells the client that an attempt on [host]:[port] of [groupKey] failed. */
    fun reportEndpointFailure(groupKey: String, host: String, port: Int, kind: EndpointFailureKind, message: String) {
        inner.reportEndpointFailure(groupKey, host, port.toUShort(), kind.toFfi(), message)
    }

    /** Resolves again now, whatever the envelope's TTL. */
    fun forceResolve() = inner.forceResolve()

    /** Network changed: re-probe the entries; true when a probe was scheduled. */
    fun onNetworkChanged(): Boolean = inner.onNetworkChanged()

    /** Verifies the entries now; true when a verification was scheduled. */
    fun verifyEntriesNow(): Boolean = inner.verifyEntriesNow()

    override fun close() = inner.close()
}

private class PersistenceAdapter(private val persistence: Persistence) : UniffiPersistence {
    override fun load(key: String): ByteArray? = persistence.load(key)

    override fun store(key: String, value: ByteArray) = persistence.store(key, value)

    override fun remove(key: String) = persistence.remove(key)
}

private class LogSinkAdapter(private val sink: LogSink) : UniffiLogSink {
    override fun log(level: UniffiLogLevel, target: String, message: String) = sink.log(level.toCommon(), target, message)
}
