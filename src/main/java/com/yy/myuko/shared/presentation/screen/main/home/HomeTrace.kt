package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.ui.Modifier

/** 首页区块性能追踪后端，默认取平台实现 [PlatformHomeTraceBackend]。 */
internal var homeTraceBackend: HomeTraceBackend = PlatformHomeTraceBackend
    /**
     * Any code can read the backend, but only code in this file can replace it.
     */
    private set

/** 测量期间以 [name]（可带 [suffix]）打一段 trace。 */
fun Modifier.homeTraceMeasure(name: String, suffix: String? = null): Modifier =
    then(HomeTraceMeasureElement(name, suffix))

/** trace 段名：[name] 后直接拼接 [suffix]；无 suffix 时即 [name]。 */
fun homeTraceSectionName(name: String, suffix: String?): String =
    if (suffix == null) name else name + suffix
