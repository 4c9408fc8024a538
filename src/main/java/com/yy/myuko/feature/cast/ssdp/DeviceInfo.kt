package com.yy.myuko.feature.cast.ssdp

/** A renderer found on the LAN: its description and the control endpoints of its services. */
data class DeviceInfo(
    val udn: String,
    val friendlyName: String,
    val manufacturer: String,
    val modelName: String,
    val deviceType: String,
    val endpoints: Endpoints,
    val locationUrl: String,
) {
    /** The stable identity of the device. */
    val id: String get() = udn
}

/** The UPnP services a device offers for casting; a missing one is null. */
data class Endpoints(
    val avTransport: AVTransport? = null,
    val renderingControl: RenderingControl? = null,
    val connectionManager: ConnectionManager? = null,
)

/** A UPnP service: its type, control URL and, once its SCPD is read, the actions it declares. */
interface ServiceInfo {
    val serviceType: String
    val controlURL: String
    val supportedActions: Set<String>?

    /** Whether the service declares [actionName]; Unknown until its SCPD has been read. */
    fun actionSupport(actionName: String): ActionSupport = when {
        supportedActions == null -> ActionSupport.Unknown
        supportedActions!!.any { it.equals(actionName, ignoreCase = true) } -> ActionSupport.Supported
        else -> ActionSupport.Unsupported
    }
}

enum class ActionSupport { Supported, Unsupported, Unknown }

/** The AVTransport actions the app calls, by their UPnP names. */
enum class AvTransportAction(val actionName: String) {
    SetAvTransportUri("SetAVTransportURI"),
    Play("Play"),
    Pause("Pause"),
    Stop("Stop"),
    Seek("Seek"),
    GetMediaInfo("GetMediaInfo"),
    GetPositionInfo("GetPositionInfo"),
    GetTransportInfo("GetTransportInfo"),
}

/** The RenderingControl actions the app calls, by their UPnP names. */
enum class RenderingControlAction(val actionName: String) {
    GetVolume("GetVolume"),
    SetVolume("SetVolume"),
    GetMute("GetMute"),
    SetMute("SetMute"),
}

/** What an M-SEARCH asks for: every device, root devices, or media renderers. */
enum class SearchType(val value: String) {
    ALL("ssdp:all"),
    RootDevice("upnp:rootdevice"),
    MediaRenderer("urn:schemas-upnp-org:device:MediaRenderer:1"),
}

/** What an SSDP message's ST/NT/USN says about the sender: a renderer, something else, or unknown. */
enum class SsdpTypeHint { Renderer, Other, Unknown }
