/*
 * Gathers the five device fields a heartbeat reports: the device name from the injected provider,
 * the model, OS name and OS version from the platform, and the app version from build config. Each
 * source is read separately, so one failure blanks only its own field.
 */
package com.yy.myuko.api.heartbeat

import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import java.util.concurrent.CancellationException

/** 平台无关实现：读 [DeviceProvider] 的设备名，再合平台机型/OS/版本，缺项置空不阻断。 */
class PlatformHeartbeatDeviceFields(private val deviceProvider: DeviceProvider) : HeartbeatDeviceFields {
    /**
     * Resolved once at construction and reused by every read() call.
     */
    private val platform: Platform = currentPlatform()
    private val log = logger("HeartbeatDeviceFields")

    override fun read(): HeartbeatDeviceInfo {
        // 逐字段容错：错一项只置该字段空、其余照报；CancellationException 放行，取消照常传播
        fun guard(name: String, block: () -> String): String =
            try { block() } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                // The empty string is the value reported for an unavailable field.
                log.w(e) { "heartbeat device field unavailable name=$name" }; ""
            }
        return HeartbeatDeviceInfo(
            guard("deviceName") { deviceProvider.deviceName },
            guard("deviceModel") { platform.deviceModel },
            guard("os") { platform.name },
            guard("osVersion") { platform.osVersion },
            guard("appVersion") { MyukoBuildConfig.versionName },
        )
    }
}
