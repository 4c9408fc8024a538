/*
 * Keeps a process-wide, one-shot decision between claiming the episode prewarm and entering the
 * episode screen first. Both moves are compare-and-set from 0, so whichever runs first fixes the
 * state, and the other then returns false.
 */
package com.yy.myuko.shared.presentation.screen.main.home;

import androidx.compose.runtime.internal.StabilityInferred;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.Severity;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicInt;

/**
 * 详情页预热闸门：0 = 未定，1 = 预热已占用，2 = 预热前已进入详情页。
 */
@StabilityInferred(parameters = 0)
public final class EpisodeEntryPrewarmGate {
    public static final EpisodeEntryPrewarmGate INSTANCE = new EpisodeEntryPrewarmGate();
    /**
     * No method in this class sets it back to 0, so the first successful claim or entry stands for
     * as long as the class stays loaded.
     */
    private static final AtomicInt state = AtomicFU.atomic(0);
    public static final int $stable;

    static {
        $stable = 8;
    }

    private EpisodeEntryPrewarmGate() {
    }

    public final int getCurrent() {
        return state.getValue();
    }

    public final boolean tryClaim() {
        return state.compareAndSet(0, 1);
    }

    public final boolean markEpisodeEntered() {
        // Returns false if tryClaim already won, so the skip line below is logged only when entry
        // came before any prewarm claim.
        boolean entered = state.compareAndSet(0, 2);
        if (entered) {
            Logger logger = EpisodeEntryPrewarmKt.getEpisodeEntryPrewarmLog();
            String tag = logger.getTag();
            Severity severity = Severity.Info;
            // Logs only when Info is at or above the logger's configured minimum severity.
            if (logger.getConfig().getMinSeverity().compareTo(severity) <= 0) {
                logger.processLog(severity, tag, null, "event=episode_entry_prewarm_skip reason=entered_before_prewarm");
            }
        }
        return entered;
    }
}
