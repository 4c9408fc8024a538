package com.yy.myuko.shared.data.popup

/**
 * 一个可出的自定义弹窗：来自规则表的一条 Web 弹窗，正文已在缓存里。
 *
 * [scriptId] 为弹窗的脚本名（Web 弹窗即其 id），[version] 为正文的内容版本，
 * [beforeNotice] 为 true 时排在公告之前。
 */
data class PopupCandidate(
    val popupId: String,
    val kind: PopupKind,
    val scriptId: String,
    val version: Int,
    val contentHash: String,
    val priority: Int,
    val beforeNotice: Boolean,
    val trigger: String = "home",
)

/** 规则表的一条转为候选。 */
internal fun WebPopupMetaDto.toCandidate(): PopupCandidate =
    PopupCandidate(
        popupId = popupId,
        kind = PopupKind(kind.ifEmpty { "web" }),
        scriptId = popupId,
        version = web.contentVersion,
        contentHash = web.sha256,
        priority = priority,
        beforeNotice = beforeNotice,
    )

/** 弹窗种类（规则里的 `kind`，如 web）。 */
@JvmInline
value class PopupKind(val name: String) {
    /** 正文由 WebView 呈现。 */
    val usesWebView: Boolean get() = name == "web" || name == "h5"

    override fun toString(): String = name
}
