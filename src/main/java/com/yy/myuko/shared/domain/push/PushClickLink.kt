package com.yy.myuko.shared.domain.push

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction
import io.ktor.http.Url
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 推送点击链接的中转。平台推送点击拿到链接后经 [offer] 暂存，消费时经 [take] 清空并解析。
 *
 * 两种格式：地址串（`myuko://<key>[/<sub>]` 映射为 Template 等价 Action）与 **TemplateAction JSON**
 * （以 `{` 开头）。`myuko://app/<name>?...` 为受控应用页：开关未启用时一律无效果。
 *
 * **仅应用内 Action**：外部跳转类 Action（`in_app_web`/`external_browser`/`call_op` 等）解析结果为 null（= 无效果）。
 */
object PushClickLink {

    /**
     * Volatile so a write on one thread is seen by parsing on another.
     */
    @Volatile
    private var appPageLinksEnabled: Boolean = false

    /**
     * For example, "vip_center" matches, while "Vip" or a 65-character name does not.
     */
    private val APP_PAGE_NAME = Regex("^[a-z0-9_]{1,64}$")

    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun offer(link: String) { _pending.value = link }

    /**
     * 推送路由仅允许应用内 Action（白名单）；外部跳转（`in_app_web`/`external_browser`/`call_op` 等）
     * 返回 false。
     */
    private fun isInAppPage(action: TemplateAction): Boolean = when (action) {
        is TemplateAction.HomeTab, is TemplateAction.VideoDetail, is TemplateAction.Play,
        TemplateAction.VipCenter, TemplateAction.Welfare, is TemplateAction.Search,
        TemplateAction.Calendar, TemplateAction.Mine, TemplateAction.Settings,
        is TemplateAction.TemplatePage, is TemplateAction.AppPage -> true
        is TemplateAction.InAppWeb, is TemplateAction.ExternalBrowser, is TemplateAction.Toast,
        is TemplateAction.Track, is TemplateAction.CallOp, is TemplateAction.Unknown -> false
    }

    /**
     * 解析格式无关的链接为 TemplateAction；解析失败 / 未知 scheme / 非应用内 Action 返回 null（= 无效果）。
     */
    internal fun parse(link: String): TemplateAction? = runCatching {
        val trimmed = link.trim()
        // A JSON object must start with a brace after trimming; address strings never do.
        if (trimmed.startsWith("{")) {
            TemplateAction.parse(Json.parseToJsonElement(trimmed))
        } else {
            parseAddress(trimmed)
        }
    }.getOrNull()
        // 非应用内 Action（外部跳转等）一律无效果。
        ?.takeIf { isInAppPage(it) }

    /** 地址串形式：仅接受 `myuko://<key>[...]`，其余 scheme 返回 null。 */
    private fun parseAddress(link: String): TemplateAction? {
        // A malformed address may throw here; runCatching in parse turns that into null.
        val url = Url(link)
        val scheme = url.protocol.name
        if (scheme.equals("myuko", ignoreCase = true)) {
            // 自定义 scheme：myuko://<page>/<videoId>/<episode>?params。
            // host 即动作名；`myuko://app/<name>?params` 为受控应用页；
            // `myuko://detail/<id>` 为别名，映射为 video。
            val action = url.host.lowercase()
            // The app host bypasses the generic mapping and goes through the enable flag and name
            // check.
            if (action == "app") return parseAppPage(url)
            val to = if (action == "detail") "video" else action
            val segs = url.segments
            return TemplateAction.parse(buildJsonObject {
                put("to", to)
                segs.getOrNull(0)?.let {
                    put("videoId", it)
                    put("id", it)
                }
                put("tab", segs.getOrNull(0) ?: "home")
                // A non-numeric second segment is silently omitted rather than failing the parse.
                segs.getOrNull(1)?.toIntOrNull()?.let { put("episode", JsonPrimitive(it)) }
                url.parameters["keyword"]?.let { put("keyword", it) }
            })
        }
        return null
    }

    /**
     * `myuko://app/<name>?<params>`：单路径段 + 全部查询参数（原始字符串）映射为 [TemplateAction.AppPage]；
     * 开关未启用、非单段或命名不合规返回 null（无效果）。
     */
    private fun parseAppPage(url: Url): TemplateAction? {
        if (!appPageLinksEnabled) return null
        val name = url.segments.singleOrNull()?.takeIf { APP_PAGE_NAME.matches(it) } ?: return null
        // Ktor's get returns the first value, so a repeated query key keeps only its first value.
        val params = url.parameters.names().associateWith { url.parameters[it].orEmpty() }
        return TemplateAction.AppPage(name, params)
    }

    /**
     * 若暂存的仍是该链接则清空（无论可不可解析都清），再解析该链接。
     */
    internal fun take(link: String): TemplateAction? {
        // The compare-and-set keeps a newer link offered in the meantime instead of wiping it.
        _pending.compareAndSet(link, null)
        return parse(link).also {
            // 丢弃可观测：结构化日志仅记长度，不写链接内容。
            if (it == null) log.i { "event=push_link_ignored len=${link.length}" }
        }
    }

    private val log = logger("Push")
}
