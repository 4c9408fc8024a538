/*
 * Carries the authority, plus the remaining path, query and fragment text, from splitHierarchical.
 */
package com.yy.myuko.shared.domain.link

internal data class HierarchicalParts(val authority: String, val rest: String)
