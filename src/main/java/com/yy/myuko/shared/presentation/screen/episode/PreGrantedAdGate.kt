/*
 * Holds an ad token and signature, plus an optional resolved play source.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource

data class PreGrantedAdGate(
    val adToken: String?,
    val adSignature: String?,
    val exchanged: ResolvedPlaySource? = null,
)
