/*
 * Identifies a user level by a string id plus an integer code; two instances are equal only when
 * both fields match, and hashCode mixes the same fields with the usual 31 multiplier.
 */
package com.yy.myuko.shared.domain.welfare.model

/**
 * 用户等级标识。
 */
class PrivilegeSupplyUserLevel(
    val levelId: String,
    val levelCode: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrivilegeSupplyUserLevel) return false

        if (levelId != other.levelId) return false
        if (levelCode != other.levelCode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = levelId.hashCode()
        result = 31 * result + levelCode.hashCode()
        return result
    }

    override fun toString(): String {
        return "PrivilegeSupplyUserLevel(levelId=$levelId, levelCode=$levelCode)"
    }
}
