/*
 * Holds a failed UPnP action name and its result string, compared, hashed and printed by both
 * fields.
 */
package com.yy.myuko.shared.domain.cast

/**
 * UPnP 动作失败，保留原始 `(action, result)` pair。
 */
class UpnpActionFailure(
    val action: String,
    val result: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpnpActionFailure) return false
        if (action != other.action) return false
        if (result != other.result) return false
        return true
    }

    override fun hashCode(): Int {
        // Named result1 because the property already uses the name result. It mixes the same two
        // fields that equals compares.
        var result1 = action.hashCode()
        result1 = 31 * result1 + result.hashCode()
        return result1
    }

    override fun toString(): String =
        "UpnpActionFailure(action=$action, result=$result)"
}
