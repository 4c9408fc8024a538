package push

import android.content.Context
import android.content.pm.PackageManager

/** 一个厂商的推送通道：注册拿令牌、注销，以及它在 manifest 里需要开关的组件。 */
internal interface PushChannel {
    val vendor: PushVendor

    /** 该通道在 manifest 里的组件类名，通道不用时关掉。 */
    val components: List<String>

    /** 是否配了该厂商的 app key。 */
    fun hasKey(context: Context): Boolean

    /** 本机是否支持该厂商的推送服务。 */
    fun isSupported(context: Context): Boolean

    fun register(context: Context, sink: PushListener)

    fun unregister(context: Context)
}

/** 通道注册的结果。 */
internal interface PushListener {
    fun onToken(vendor: PushVendor, token: String)

    fun onRegisterFailed(vendor: PushVendor, code: Int, message: String?)
}

/** manifest 组件的开关。 */
internal interface ComponentSwitch {
    fun enable(context: Context, className: String)

    fun isEnabled(context: Context, className: String): Boolean

    fun reset(context: Context, className: String)
}

/** HMS SDK 自带的 manifest 组件；此处的 HMS SDK 替身不带组件。 */
internal val HUAWEI_SDK_COMPONENTS: List<String> = emptyList()

/** 应用 `<meta-data>` 里 [key] 的值（数字也按文本读）；没有或读取失败时为 null。 */
internal fun appMetaString(context: Context, key: String): String? = runCatching {
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.get(key)?.toString()
}.getOrNull()
