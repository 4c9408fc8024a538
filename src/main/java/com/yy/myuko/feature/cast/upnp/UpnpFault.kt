package com.yy.myuko.feature.cast.upnp

/** A SOAP fault from a device: the UPnP error code and description, either of which may be missing. */
data class UpnpFault(
    val code: Int?,
    val description: String?,
)
