package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.ui.node.ModifierNodeElement

/** 首页区块 trace 的去处：是否在录、开一段、关一段（begin / end 须成对）。 */
internal interface HomeTraceBackend {
    fun enabled(): Boolean

    fun begin(section: String)

    fun end()
}

/**
 * 平台 trace（android.os.Trace）。没有平台 trace 的运行环境里一律视为未在录，begin / end 不会被调用。
 * 段名按平台上限截到 127 个字符。
 */
internal object PlatformHomeTraceBackend : HomeTraceBackend {
    override fun enabled(): Boolean = runCatching { android.os.Trace.isEnabled() }.getOrDefault(false)

    override fun begin(section: String) = android.os.Trace.beginSection(section.take(127))

    override fun end() = android.os.Trace.endSection()
}

/** 后端正在录 trace 时为 true。 */
fun homeTraceEnabled(): Boolean = homeTraceBackend.enabled()

/** 开一段名为 [section] 的 trace，须以 [homeTraceEnd] 关闭。 */
fun homeTraceBegin(section: String) = homeTraceBackend.begin(section)

/** 关闭最近一段 [homeTraceBegin]。 */
fun homeTraceEnd() = homeTraceBackend.end()

/** [homeTraceMeasure] 的节点元素：名字或后缀变化时更新同一个 [HomeTraceMeasureNode]。 */
internal data class HomeTraceMeasureElement(
    val name: String,
    val suffix: String?,
) : ModifierNodeElement<HomeTraceMeasureNode>() {
    override fun create(): HomeTraceMeasureNode = HomeTraceMeasureNode(name, suffix)

    override fun update(node: HomeTraceMeasureNode) {
        node.name = name
        node.suffix = suffix
    }
}
