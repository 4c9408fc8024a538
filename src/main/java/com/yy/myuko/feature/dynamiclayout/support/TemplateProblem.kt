/*
 * Records one invalid template subtree: why it failed, its component type, its path and an
 * optional cause.
 */
package com.yy.myuko.feature.dynamiclayout.support

/** One invalid subtree found by template self-checking. */
data class TemplateProblem(
    val reason: Reason,
    val component: String,
    val path: String,
    val cause: Throwable? = null,
) {
    /**
     * The checker raises UnknownType and ParamDecode itself; other reasons come from
     * SelfCheckedProperties problems.
     */
    enum class Reason(val code: String) {
        UnknownType("unknown_type"),
        ParamDecode("param_decode"),
        ParamRange("param_range"),
        NestedCollection("nested_collection"),
    }
}
