package com.yy.myuko.feature.cast.upnp

/**
 * Why a UPnP/DLNA control operation failed. Distinguishes a SOAP fault (the device understood
 * the request but rejected it) from the transport failing or the response being something we
 * cannot parse.
 */
sealed interface UpnpFailure {
    /** The response exceeded [limitBytes]. */
    data class ResponseTooLarge(val limitBytes: Int) : UpnpFailure

    /** The device answered with a SOAP fault. */
    data class SoapFault(val fault: UpnpFault) : UpnpFailure

    /** The response could not be understood; [description] says why. */
    data class Protocol(val description: String) : UpnpFailure

    /** The HTTP request could not be delivered. */
    data class Network(val cause: Throwable) : UpnpFailure

    /** The HTTP connection failed while reading the response body. */
    data class ResponseRead(val cause: Throwable) : UpnpFailure

    /** The device answered with an unexpected HTTP status. */
    data class HttpStatus(val statusCode: Int) : UpnpFailure

    /** No response within the timeout. */
    data object Timeout : UpnpFailure
}
