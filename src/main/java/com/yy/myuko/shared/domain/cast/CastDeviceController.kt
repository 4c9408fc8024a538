/*
 * Declares LAN casting. discover streams devices, target picks the URL a device should pull, and
 * the suspend calls drive a device. A caller turns CastMedia into a target before load, which
 * sends it together with the title and episode label. Commands return UpnpResult, while the
 * position, state and volume queries return CastDeviceQueryResult.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.KnownDeviceLocation
import com.yy.myuko.feature.cast.upnp.PlaybackProgress
import com.yy.myuko.feature.cast.upnp.TransportState
import com.yy.myuko.feature.cast.upnp.UpnpResult
import kotlinx.coroutines.flow.Flow

/**
 * 局域网投屏设备的发现与控制（SSDP 发现、UPnP AVTransport / RenderingControl 控制）。
 * 媒体先经本地代理改写成电视可拉取的地址，再下发给设备。实现在 data 层。
 */
interface CastDeviceController {
    /** 搜索 MediaRenderer，直到收集端取消；[knownLocations] 为记住的设备描述地址，先行探测。 */
    fun discover(knownLocations: List<KnownDeviceLocation> = emptyList()): Flow<DeviceInfo>

    /** 把 [media] 变成设备要拉的地址：本地媒体与需要代理的在线媒体走本地代理，其余原样。 */
    fun target(media: CastMedia): CastTargetMedia

    /** SetAVTransportURI + Play。 */
    suspend fun load(device: DeviceInfo, target: CastTargetMedia, title: String, episodeLabel: String): UpnpResult<Unit>

    suspend fun play(device: DeviceInfo): UpnpResult<Unit>

    suspend fun pause(device: DeviceInfo): UpnpResult<Unit>

    suspend fun stop(device: DeviceInfo): UpnpResult<Unit>

    /**
     * The seek position is in milliseconds, the same unit the session uses for positions.
     */
    suspend fun seek(device: DeviceInfo, positionMillis: Long): UpnpResult<Unit>

    suspend fun position(device: DeviceInfo): CastDeviceQueryResult<PlaybackProgress>

    suspend fun transportState(device: DeviceInfo): CastDeviceQueryResult<TransportState>

    suspend fun volume(device: DeviceInfo): CastDeviceQueryResult<Int>

    /**
     * Volume is an Int level here; any range it must stay within is not fixed by this interface.
     */
    suspend fun setVolume(device: DeviceInfo, volume: Int): UpnpResult<Unit>
}
