/*
 * Converts between the native addressing types and the common model. Client state, endpoints,
 * envelopes and log levels come in from native code, while failure kinds and client attributes go
 * out to it. Every enum mapping is a when expression with no else branch, so adding a constant to
 * the source enum breaks compilation until a matching case is added.
 */
package com.yy.myuko.feature.addressing.internal

import com.yy.myuko.feature.addressing.log.LogLevel
import com.yy.myuko.feature.addressing.model.ClientAttributes
import com.yy.myuko.feature.addressing.model.ClientState
import com.yy.myuko.feature.addressing.model.Endpoint
import com.yy.myuko.feature.addressing.model.EndpointFailureKind
import com.yy.myuko.feature.addressing.model.EnvelopeSnapshot
import uniffi.addressing_ffi.UniffiClientAttributes
import uniffi.addressing_ffi.UniffiClientState
import uniffi.addressing_ffi.UniffiEndpoint
import uniffi.addressing_ffi.UniffiEnvelope
import uniffi.addressing_ffi.UniffiFailureKind
import uniffi.addressing_ffi.UniffiLogLevel

// Conversions between the FFI types and the common model.

internal fun UniffiClientState.toCommon(): ClientState = when (this) {
    // AddressingClient also uses this at construction, to seed its state flow with what the native
    // client holds before any listener callback.
    UniffiClientState.IDLE -> ClientState.Idle
    UniffiClientState.RESOLVING -> ClientState.Resolving
    UniffiClientState.READY -> ClientState.Ready
    UniffiClientState.FAILED -> ClientState.Failed
}

/**
 * Copies each field by name without converting it, so the model mirrors the native endpoint.
 */
internal fun UniffiEndpoint.toCommon(): Endpoint =
    Endpoint(protocol = protocol, host = host, ip = ip, port = port, priority = priority, weight = weight)

/** The snapshot of [this] envelope, stamped with the time it was taken. */
internal fun UniffiEnvelope.toSnapshot(resolvedAtSec: Long = System.currentTimeMillis() / 1000L): EnvelopeSnapshot =
    EnvelopeSnapshot(
        configVersion = configVersion,
        tenantId = tenantId,
        appId = appId,
        ttl = ttlSecs,
        resolvedAtSec = resolvedAtSec,
        keyId = keyId.orEmpty(),
        releaseId = releaseId.orEmpty(),
        grayRelease = grayRelease,
        signed = signed,
    )

/**
 * AddressingClient uses this when reporting a failed endpoint attempt, together with the port
 * narrowed to UShort.
 */
internal fun EndpointFailureKind.toFfi(): UniffiFailureKind = when (this) {
    EndpointFailureKind.Connection -> UniffiFailureKind.CONNECTION
    EndpointFailureKind.Protocol -> UniffiFailureKind.PROTOCOL
    EndpointFailureKind.Other -> UniffiFailureKind.OTHER
}

/**
 * The log adapter uses this so each native log line reaches the app's LogSink at the common level.
 */
internal fun UniffiLogLevel.toCommon(): LogLevel = when (this) {
    UniffiLogLevel.TRACE -> LogLevel.Trace
    UniffiLogLevel.DEBUG -> LogLevel.Debug
    UniffiLogLevel.INFO -> LogLevel.Info
    UniffiLogLevel.WARN -> LogLevel.Warn
    UniffiLogLevel.ERROR -> LogLevel.Error
}

/**
 * Passed once, to the native client's constructor.
 */
internal fun ClientAttributes.toFfi(): UniffiClientAttributes =
    UniffiClientAttributes(region = region, isp = isp, version = version, channel = channel, deviceId = deviceId)
