package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.advertising.AdFillMockType
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

private val adFillMockDebugLog = logger("AdFillMockDebug")

/**
 * 广告填充失败 mock 调试开关 —— 纯 KMP 的"判定 + 解析"。
 *
 * 底层走 [readNavReentryDebugProperty] 读取调试属性。
 *
 * 行为：按 [applyFakeSignature] 把服务端下发的空签名换成假签名。
 *
 * 入参事件名（label），逗号或空格分隔可同时多选，或 `all` 全部。
 *
 * 生效时以 Warning 级别打印，避免与真实填充缺失混淆。
 */
object AdFillMockDebug {

    /** 当前生效的 mock 类型集合；调试总开关为关闭状态，恒为空集且不读属性。 */
    fun current(): Set<AdFillMockType> = resolve(false) {
        readNavReentryDebugProperty("")
    }

    /** 平台通用的事件解析：按 label 解析；非法/空值不点亮。 */
    fun parse(raw: String?): Set<AdFillMockType> {
        // Null or blank input leaves no names, so nothing is enabled.
        val names = raw.orEmpty()
            .split(',', ' ')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        // "all" anywhere wins, e.g. "sig,all" enables every type.
        if (names.contains("all")) return AdFillMockType.entries.toSet()
        // Unknown labels are dropped silently; repeated labels collapse into one entry.
        return names
            .mapNotNull { name -> AdFillMockType.entries.firstOrNull { it.label == name } }
            .toSet()
    }

    /**
     * 平台通用的精准控制谓词（便于测试）：调试总开关 [enabled] 为真时，解析 [readProperty]
     * 返回的事件集；关闭则恒空集且不读属性；属性读不到或全非法 → 空集。
     */
    fun resolve(enabled: Boolean, readProperty: () -> String?): Set<AdFillMockType> {
        if (!enabled) return emptySet()
        // A throwing read counts as absent and yields an empty set instead of propagating.
        return parse(runCatching(readProperty).getOrNull())
    }

    /** [fakeSignature] 非空且服务端签名为空时，换成假签名并放行展示；否则原样。 */
    fun applyFakeSignature(answer: AdSignature, slotCode: String, fakeSignature: String?): AdSignature {
        // A non-empty server signature is always kept, even when a fake one is supplied.
        if (fakeSignature == null || answer.signature.isNotEmpty()) return answer
        adFillMockDebugLog.w {
            "debug_ad_fill_mock slot=$slotCode event=sig sig=$fakeSignature " +
                "serverShouldShow=${answer.shouldShow} serverDenyReason=${answer.denyReason.ifEmpty { "-" }}" +
                "（调试开关，服务端空签名换假签名）"
        }
        // Clears the deny reason and forces shouldShow, so the fake signature
        // reaches display.
        return answer.copy(
            signature = fakeSignature,
            shouldShow = true,
            denyReason = "",
        )
    }

    /** 安装入口；当前无操作。 */
    fun install() {
    }
}
