/*
 * Maps hot-search trend codes from the interface to values.
 */
package com.yy.myuko.shared.domain.search.model

/** 热搜趋势；code 为接口整数值。 */
enum class TrendType(val code: Int) {
    None(0),
    Up(1),
    Down(2),
    New(3),
    Hot(4);

    companion object {
        /**
         * Unknown codes, e.g. 7, fall back to None.
         */
        fun fromCode(code: Int): TrendType = entries.firstOrNull { it.code == code } ?: None
    }
}
