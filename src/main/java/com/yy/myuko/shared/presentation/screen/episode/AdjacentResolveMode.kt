/*
 * Resolve depth for neighbours; adjacentResolveMode returns null for a preload resolve.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 相邻集解析的程度：只取清晰度列表，或完整解析片源。 */
enum class AdjacentResolveMode {
    QualitiesOnly,
    Formal,
}
