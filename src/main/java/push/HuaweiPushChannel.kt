/*
 * Provides the HMS push channel: the app id comes from manifest metadata, while token requests and
 * token deletion run on background daemon threads. register and unregister return at once, and
 * register reports its outcome only through the PushListener callbacks.
 */
package push

import android.content.Context
import com.huawei.agconnect.AGConnectInstance
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.common.ApiException
import kotlin.concurrent.thread

/**
 * 华为 HMS Push 通道。令牌获取与注销都在后台守护线程中进行。
 */
internal object HuaweiPushChannel : PushChannel {
    override val vendor = PushVendor.HUAWEI
    override val components = HUAWEI_SDK_COMPONENTS + "push.MyukoHmsMessageService"

    internal fun appId(context: Context): String? =
        parseAppId(appMetaString(context, "com.huawei.hms.client.appid"))

    override fun hasKey(context: Context): Boolean = appId(context) != null

    // 0 表示 HMS 可用
    override fun isSupported(context: Context): Boolean =
        HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0

    override fun register(context: Context, sink: PushListener) {
        // With no usable app id, registration is skipped without any failure callback.
        val id = appId(context) ?: return
        // AGConnect 尚未初始化时显式初始化，失败则忽略。
        runCatching { if (AGConnectInstance.getInstance() == null) AGConnectInstance.initialize(context) }
        thread(isDaemon = true, name = "push-huawei-token") {
            try {
                val token = HmsInstanceId.getInstance(context)
                    .getToken(id, "HCM")
                // A null or blank token is dropped and calls neither sink method.
                if (!token.isNullOrBlank()) sink.onToken(vendor, token)
            } catch (e: ApiException) {
                sink.onRegisterFailed(vendor, e.statusCode, e.message)
            } catch (e: Exception) {
                // Errors other than ApiException are reported with status -1 and the exception's
                // text.
                sink.onRegisterFailed(vendor, -1, e.toString())
            }
        }
    }

    override fun unregister(context: Context) {
        val id = appId(context) ?: return
        thread(isDaemon = true, name = "push-huawei-unregister") {
            runCatching { HmsInstanceId.getInstance(context).deleteToken(id, "HCM") }
        }
    }

    // 元数据值可能带 "appid=" 前缀。
    internal fun parseAppId(s: String?): String? =
        s?.removePrefix("appid=")?.trim()?.takeIf { it.isNotEmpty() }
}
