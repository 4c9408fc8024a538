package com.yy.myuko.shared.domain.benefit

/**
 * 旧 key 的权益判定表：按前缀返回是否拥有该权益。
 * 未在表内的旧 key 返回 null。
 */
object LegacyBenefitTable {
    /**
     * The bare key "danmaku.skin" returns null; matching needs the trailing dot.
     */
    fun hasBenefit(key: String): Boolean? = when {
        key.startsWith("theme.skin.") -> true
        key.startsWith("font.") -> true
        key.startsWith("danmaku.skin.") -> false
        else -> null
    }
}
