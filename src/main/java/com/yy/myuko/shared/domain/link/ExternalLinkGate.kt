/*
 * Declares the external link check: from the link's source screen, raw text and a capability
 * number it returns a LinkDecision, and schemes in the set below are rejected outright.
 */
package com.yy.myuko.shared.domain.link

/** 外链判定：按来源范围决定拒绝或打开（及是否需确认）。 */
interface ExternalLinkGate {
    fun evaluate(source: LinkSource, raw: String, capability: Int): LinkDecision
}

/** 一律拒绝的 scheme。 */
internal val DANGEROUS_SCHEMES: Set<String> =
    setOf("javascript", "vbscript", "data", "file", "content", "intent", "blob", "about")
