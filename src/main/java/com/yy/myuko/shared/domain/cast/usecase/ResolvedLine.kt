/*
 * Private pairing of a resolved play source with its line code.
 */
package com.yy.myuko.shared.domain.cast.usecase

import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource

private data class ResolvedLine(
    val source: ResolvedPlaySource,
    val playerCode: String,
)
