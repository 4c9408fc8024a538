/*
 * Maps card states to their lowercase wire strings and back.
 */
package com.yy.myuko.shared.domain.benefit

/** 卡实例状态；wire 值为接口里的小写字符串。 */
enum class CardInstanceStatus(val wire: String) {
    UNUSED("unused"),
    ACTIVE("active"),
    EXPIRED("expired");

    /**
     * fromWire matches case-insensitively, so "ACTIVE" parses; null or an unknown string gives
     * null.
     */
    companion object {
        /** 不认识的状态返回 null。 */
        fun fromWire(value: String?): CardInstanceStatus? = entries.firstOrNull { it.wire.equals(value, ignoreCase = true) }
    }
}
