/*
 * Describes a UPnP RenderingControl service, with the standard type and ID and relative control,
 * event and description URLs as defaults; supportedActions stays null unless supplied.
 */
package com.yy.myuko.feature.cast.ssdp

data class RenderingControl(
    override val serviceType: String = "urn:schemas-upnp-org:service:RenderingControl:1",
    val serviceId: String = "urn:upnp-org:serviceId:RenderingControl",
    override val controlURL: String = "RenderingControl/action",
    val eventSubURL: String = "RenderingControl/event",
    val scpdURL: String = "dlna/RenderingControl.xml",
    override val supportedActions: Set<String>? = null,
) : ServiceInfo {
    /**
     * Checks support through the string overload using the action's name.
     */
    fun actionSupport(action: RenderingControlAction): ActionSupport = actionSupport(action.actionName)
}
