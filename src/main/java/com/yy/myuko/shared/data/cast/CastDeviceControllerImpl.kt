/*
 * Drives DLNA renderers. Discovery is handed to the SSDP helper, seeded with known device
 * locations. target decides which URL the renderer is given: local media is always proxied, remote
 * media is proxied when flagged or when it carries headers, and otherwise its own URL is used.
 * load sets the transport URI and then plays. Every control or query call first needs the matching
 * service endpoint on the device: AVTransport for playback and position, RenderingControl for
 * volume. It answers Unsupported without sending anything when that endpoint is missing.
 */
package com.yy.myuko.shared.data.cast

import com.yy.myuko.feature.cast.proxy.CastProxyServer
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.KnownDeviceLocation
import com.yy.myuko.feature.cast.ssdp.discoverDevices
import com.yy.myuko.feature.cast.upnp.PlaybackProgress
import com.yy.myuko.feature.cast.upnp.TransportState
import com.yy.myuko.feature.cast.upnp.UpnpResult
import com.yy.myuko.feature.cast.upnp.createMetadata
import com.yy.myuko.feature.cast.upnp.getPositionInfoResult
import com.yy.myuko.feature.cast.upnp.getTransportInfo
import com.yy.myuko.feature.cast.upnp.getVolumeResult
import com.yy.myuko.feature.cast.upnp.inferMediaType
import com.yy.myuko.feature.cast.upnp.pauseResult
import com.yy.myuko.feature.cast.upnp.playResult
import com.yy.myuko.feature.cast.upnp.seekResult
import com.yy.myuko.feature.cast.upnp.setAVTransportURIResult
import com.yy.myuko.feature.cast.upnp.setVolumeResult
import com.yy.myuko.feature.cast.upnp.stopResult
import com.yy.myuko.shared.domain.cast.CastDeviceController
import com.yy.myuko.shared.domain.cast.CastDeviceQueryResult
import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastTargetMedia
import kotlinx.coroutines.flow.Flow

/**
 * 投屏设备控制：SSDP 发现，UPnP 控制请求发往设备描述地址解析出的服务控制地址。
 * 本地媒体与带请求头的在线媒体经 [proxyServer] 转成电视可拉的地址。
 */
class CastDeviceControllerImpl(
    private val proxyServer: CastProxyServer,
) : CastDeviceController {
    override fun discover(knownLocations: List<KnownDeviceLocation>): Flow<DeviceInfo> =
        discoverDevices(knownLocations = knownLocations)

    /**
     * Local media wins: when localMedia is set, its proxied path and its own MIME type are
     * returned, and url, headers and viaProxy are never looked at.
     */
    override fun target(media: CastMedia): CastTargetMedia {
        val localMedia = media.localMedia
        if (localMedia != null) {
            return CastTargetMedia(
                url = proxyServer.proxyLocal(localMedia.asProxySource(), localMedia.virtualPath()),
                mimeType = localMedia.mimeType(),
            )
        }
        // For remote media the MIME type is inferred from the URL and used both in the result and
        // in the proxy call.
        val mimeType = inferMediaType(media.url)
        // The renderer cannot send the media's request headers, so such media goes through the proxy.
        val url = if (media.viaProxy || media.headers.isNotEmpty()) {
            proxyServer.proxyRemote(media.url, media.headers, mimeType)
        } else {
            // With neither viaProxy nor headers, the renderer gets the original URL.
            media.url
        }
        return CastTargetMedia(url = url, mimeType = mimeType)
    }

    override suspend fun load(
        device: DeviceInfo,
        target: CastTargetMedia,
        title: String,
        episodeLabel: String,
    ): UpnpResult<Unit> {
        // Without an AVTransport service no request is sent and load reports Unsupported.
        val transport = device.endpoints.avTransport ?: return UpnpResult.Unsupported
        val metadata = createMetadata(title, episodeLabel, target.url, target.mimeType, dlnaFlags = true)
        val set = setAVTransportURIResult(transport, device.locationUrl, target.url, metadata)
        // Any result other than Success from SetAVTransportURI (Unsupported, NoData or Failure) is
        // returned as is, so Play is only sent once the renderer has accepted the URI.
        if (set !is UpnpResult.Success) return set
        return playResult(transport, device.locationUrl)
    }

    /**
     * play, pause and stop share one shape: send the action to the AVTransport endpoint with the
     * device's location URL, or report Unsupported when the device has none.
     */
    override suspend fun play(device: DeviceInfo): UpnpResult<Unit> =
        device.endpoints.avTransport?.let { playResult(it, device.locationUrl) } ?: UpnpResult.Unsupported

    override suspend fun pause(device: DeviceInfo): UpnpResult<Unit> =
        device.endpoints.avTransport?.let { pauseResult(it, device.locationUrl) } ?: UpnpResult.Unsupported

    override suspend fun stop(device: DeviceInfo): UpnpResult<Unit> =
        device.endpoints.avTransport?.let { stopResult(it, device.locationUrl) } ?: UpnpResult.Unsupported

    /**
     * The position goes out as H:MM:SS via upnpTime, e.g. 3,725,400 ms becomes "1:02:05".
     */
    override suspend fun seek(device: DeviceInfo, positionMillis: Long): UpnpResult<Unit> =
        device.endpoints.avTransport?.let { seekResult(it, device.locationUrl, upnpTime(positionMillis)) }
            ?: UpnpResult.Unsupported

    /**
     * Position and transport-state queries need AVTransport; toQueryResult turns a failed request
     * into NoData rather than an error.
     */
    override suspend fun position(device: DeviceInfo): CastDeviceQueryResult<PlaybackProgress> =
        device.endpoints.avTransport?.let { getPositionInfoResult(it, device.locationUrl).toQueryResult() }
            ?: CastDeviceQueryResult.Unsupported

    override suspend fun transportState(device: DeviceInfo): CastDeviceQueryResult<TransportState> =
        device.endpoints.avTransport?.let { getTransportInfo(it, device.locationUrl).toQueryResult() }
            ?: CastDeviceQueryResult.Unsupported

    /**
     * Volume uses the RenderingControl endpoint, not AVTransport, so a device can support one and
     * not the other.
     */
    override suspend fun volume(device: DeviceInfo): CastDeviceQueryResult<Int> =
        device.endpoints.renderingControl?.let { getVolumeResult(it, device.locationUrl).toQueryResult() }
            ?: CastDeviceQueryResult.Unsupported

    /**
     * The level is clamped before sending: 150 goes out as 100 and -5 as 0.
     */
    override suspend fun setVolume(device: DeviceInfo, volume: Int): UpnpResult<Unit> =
        device.endpoints.renderingControl?.let { setVolumeResult(it, device.locationUrl, volume.coerceIn(0, 100)) }
            ?: UpnpResult.Unsupported
}

/** A failed query reads as no data; only a declared-unsupported action reads as unsupported. */
private fun <T> UpnpResult<T>.toQueryResult(): CastDeviceQueryResult<T> = when (this) {
    is UpnpResult.Success -> CastDeviceQueryResult.Available(value)
    UpnpResult.Unsupported -> CastDeviceQueryResult.Unsupported
    // Failure and NoData both collapse to NoData, so callers cannot tell a failed request from an
    // empty answer.
    UpnpResult.NoData, is UpnpResult.Failure -> CastDeviceQueryResult.NoData
}

/** UPnP REL_TIME：H:MM:SS。 */
private fun upnpTime(positionMillis: Long): String {
    // Negative positions count as 0, and integer division drops the milliseconds: 1,999 ms is 1
    // second.
    val total = positionMillis.coerceAtLeast(0L) / 1000L
    // Hours are neither padded nor capped: 36,000 seconds gives "10:00:00".
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    // Minutes and seconds are padded to two digits: 65 seconds gives "0:01:05".
    return "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
}
