package com.yy.myuko.feature.videoplayer.player.render

import co.touchlab.kermit.Logger as KermitLogger
import kotlinx.coroutines.flow.MutableStateFlow

/** Render-path hint of the attached player; [owner] is the attachment whose events count. */
internal object RenderPathHintStore {
    val Logger = KermitLogger.withTag("RenderPathHint")

    @Volatile
    var owner: Any? = null

    val stateFlow = MutableStateFlow(RenderPathHintState())
}
