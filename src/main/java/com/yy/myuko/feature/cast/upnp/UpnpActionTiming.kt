/*
 * Builds log text for UPnP action calls: one line of timing fields, a short label for each
 * UpnpResult, and a host:port target taken from the control URL.
 */
package com.yy.myuko.feature.cast.upnp

import io.ktor.http.Url

internal fun upnpActionTimingLine(
    action: String,
    target: String,
    newClient: Boolean,
    clientInitMs: Long,
    firstByteMs: Long,
    totalMs: Long,
    httpStatus: Int,
    result: String,
): String = "$action, target=$target, newClient=$newClient, clientInitMs=$clientInitMs, " +
    "firstByteMs=$firstByteMs, totalMs=$totalMs, httpStatus=$httpStatus, result=$result"

/**
 * Success gives an empty label. Failures that carry an exception report only its class's simple
 * name, with "UnknownFailure" when the class has none.
 */
internal fun upnpResultForLog(result: UpnpResult<*>): String = when (result) {
    is UpnpResult.Success -> ""
    UpnpResult.NoData -> "nodata"
    UpnpResult.Unsupported -> "unsupported"
    is UpnpResult.Failure -> when (val failure = result.error) {
        UpnpFailure.Timeout -> "timeout"
        is UpnpFailure.Network -> "network(${failure.cause::class.simpleName ?: "UnknownFailure"})"
        is UpnpFailure.HttpStatus -> "http(${failure.statusCode})"
        is UpnpFailure.SoapFault -> "fault(${failure.fault.code})"
        is UpnpFailure.ResponseRead -> "read(${failure.cause::class.simpleName ?: "UnknownFailure"})"
        is UpnpFailure.ResponseTooLarge -> "tooLarge"
        is UpnpFailure.Protocol -> "protocol"
    }
}

internal fun upnpTargetForLog(controlUrl: String): String = runCatching {
    val endpoint = Url(controlUrl)
    if (endpoint.host.isBlank()) "unknown" else "${endpoint.host}:${endpoint.port}"
}.getOrDefault("unknown")
