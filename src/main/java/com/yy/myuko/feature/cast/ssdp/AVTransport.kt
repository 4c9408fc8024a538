/*
 * Describes a UPnP AVTransport service with default type, id and relative URLs, optional action
 * and playback-speed sets, and a typed actionSupport that delegates by action name.
 */
package com.yy.myuko.feature.cast.ssdp

data class AVTransport(
    override val serviceType: String = "urn:schemas-upnp-org:service:AVTransport:1",
    private val serviceId: String = "urn:upnp-org:serviceId:AVTransport",
    override val controlURL: String = "AVTransport/action",
    private val eventSubURL: String = "AVTransport/event",
    val scpdURL: String = "dlna/AVTransport.xml",
    override val supportedActions: Set<String>? = null,
    val supportedPlaybackSpeeds: Set<String>? = null,
) : ServiceInfo {
    fun actionSupport(action: AvTransportAction): ActionSupport = actionSupport(action.actionName)
}
