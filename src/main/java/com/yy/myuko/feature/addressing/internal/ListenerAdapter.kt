/*
 * Receives UniFFI listener callbacks, converts each payload into the common model, and writes it
 * into one of three MutableStateFlows. The caller supplies and owns those flows, so its collectors
 * always see the latest client state, endpoint groups and envelope snapshot.
 */
package com.yy.myuko.feature.addressing.internal

import com.yy.myuko.feature.addressing.model.ClientState
import com.yy.myuko.feature.addressing.model.Endpoint
import com.yy.myuko.feature.addressing.model.EnvelopeSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import uniffi.addressing_ffi.UniffiClientState
import uniffi.addressing_ffi.UniffiEndpoint
import uniffi.addressing_ffi.UniffiEnvelope
import uniffi.addressing_ffi.UniffiListener

/**
 * UniFFI 回调的实现：把 FFI 侧的 `UniffiClientState/UniffiEndpoint/UniffiEnvelope`
 * 转成 common model，并写入对应的 StateFlow。
 */
internal class ListenerAdapter(
    private val state: MutableStateFlow<ClientState>,
    private val groups: MutableStateFlow<Map<String, List<Endpoint>>>,
    private val envelope: MutableStateFlow<EnvelopeSnapshot>,
) : UniffiListener {
    override fun onStateChanged(state: UniffiClientState) {
        // The this. prefix is required because the parameter shadows the field of the same name.
        this.state.value = state.toCommon()
    }

    override fun onEndpointsChanged(groups: Map<String, List<UniffiEndpoint>>) {
        // Replaces the whole map in one write, converting every endpoint in each group and keeping
        // the group keys; an empty map from the FFI side empties the published groups.
        this.groups.value = groups.mapValues { (_, eps) -> eps.map { it.toCommon() } }
    }

    override fun onEnvelopeUpdated(envelope: UniffiEnvelope) {
        // StateFlow skips values equal to its current one, so a snapshot identical to the last one
        // does not notify collectors again.
        this.envelope.value = envelope.toSnapshot()
    }
}
