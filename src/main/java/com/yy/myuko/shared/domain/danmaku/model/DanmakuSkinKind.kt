/*
 * Maps skin kinds to and from API strings; parsing trims its input and ignores case.
 */
package com.yy.myuko.shared.domain.danmaku.model

/** 弹幕皮肤种类；wire 为接口字符串。 */
enum class DanmakuSkinKind(val wire: String) {
    Text("text"),
    Bubble("bubble"),
    Effect("effect");

    /**
     * For example, " Bubble " parses to Bubble.
     */
    companion object {
        /** 不认识的 kind 返回 null。 */
        fun fromWire(value: String): DanmakuSkinKind? = entries.firstOrNull { it.wire.equals(value.trim(), ignoreCase = true) }
    }
}
