package com.yy.myuko.feature.cast.upnp

/**
 * Outcome of a UPnP/DLNA control operation, as a value callers can branch on.
 *
 * - [Success] — the device accepted the call and (optionally) returned a decoded payload.
 * - [Unsupported] — the device does not implement this action. This is a *capability*
 *   answer, not an error.
 * - [NoData] — the exchange succeeded but the response held nothing to decode.
 * - [Failure] — transport error or a SOAP fault, with [UpnpFailure.SoapFault] carrying the
 *   device's structured error.
 */
sealed interface UpnpResult<out T> {
    /** The action completed successfully, optionally with a decoded payload. */
    data class Success<T>(val value: T) : UpnpResult<T>

    /** The device does not implement this action; a capability answer, not an error. */
    data object Unsupported : UpnpResult<Nothing>

    /** The response succeeded but carried nothing to decode. */
    data object NoData : UpnpResult<Nothing>

    /** The action failed; [error] says whether it was a SOAP fault or a transport problem. */
    data class Failure(val error: UpnpFailure) : UpnpResult<Nothing>
}
