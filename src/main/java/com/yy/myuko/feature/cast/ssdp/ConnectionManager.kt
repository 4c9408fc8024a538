/*
 * Describes a UPnP ConnectionManager service for ServiceInfo, with default type, id, control,
 * event and description URLs and an optional action set.
 */
package com.yy.myuko.feature.cast.ssdp

data class ConnectionManager(
    override val serviceType: String = "urn:schemas-upnp-org:service:ConnectionManager:1",
    private val serviceId: String = "urn:upnp-org:serviceId:ConnectionManager",
    override val controlURL: String = "ConnectionManager/action",
    private val eventSubURL: String = "ConnectionManager/event",
    private val scpdURL: String = "dlna/ConnectionManager.xml",
    override val supportedActions: Set<String>? = null,
) : ServiceInfo
