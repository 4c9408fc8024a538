package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** One sample of the play's frame counts: dropped of total for the play and for the split path. */
internal data class FrameSample(
    val dropped: Long?,
    val total: Long?,
    val splitDropped: Long?,
    val splitTotal: Long?,
)

/**
 * Decides when to offer the user another render mode: when, against the baseline of this session,
 * more than [DROP_RATIO] of the frames of at least [MIN_FRAMES] were dropped, and the prompt for
 * that mode was not shown within [QUOTA_MS] ([store], wall clock). At most one prompt a session.
 */
internal class RenderModePromptDetector(
    private val store: RenderModePromptPrefsStore,
    private val clock: () -> Long,
) {
    private var baseline: FrameSample? = null
    private var prompted = false

    fun onNewSession() {
        baseline = null
        prompted = false
    }

    /** The next sample becomes the baseline, so drops before now do not count. */
    fun resetBaseline() {
        baseline = null
    }

    /** Returns [mode] when the sample calls for its prompt, else null. */
    fun onSample(sample: FrameSample, mode: String?, playbackSpeed: Float): String? {
        val base = baseline ?: run {
            baseline = sample
            return null
        }
        if (prompted || mode == null || playbackSpeed > 1.0f) return null
        val dropped = (sample.splitDropped ?: sample.dropped ?: return null) - (base.splitDropped ?: base.dropped ?: 0L)
        val total = (sample.splitTotal ?: sample.total ?: return null) - (base.splitTotal ?: base.total ?: 0L)
        if (total < MIN_FRAMES || dropped * 1.0 / total <= DROP_RATIO) return null
        val lastShown = store.lastShownMs(mode)
        if (lastShown != null && System.currentTimeMillis() - lastShown < QUOTA_MS) return null
        prompted = true
        return mode
    }

    companion object {
        const val MIN_FRAMES = 120L
        const val DROP_RATIO = 0.2
        const val QUOTA_MS = 24 * 60 * 60_000L
    }
}

/** Samples the frame counts once a second and hands them to the detector; a verdict calls [prompt]. */
internal class RenderModePromptLoop(
    private val scope: CoroutineScope,
    private val detector: RenderModePromptDetector,
    private val sample: () -> FrameSample,
    private val candidateMode: () -> String?,
    private val prompt: (String) -> Unit,
    private val playbackSpeed: () -> Float,
) {
    private var job: Job? = null

    init {
        job = scope.launch {
            while (isActive) {
                delay(SAMPLE_MS)
                val mode = runCatching { detector.onSample(sample(), candidateMode(), playbackSpeed()) }.getOrNull()
                if (mode != null) prompt(mode)
            }
        }
    }

    companion object {
        const val SAMPLE_MS = 1_000L
    }
}
