package com.yy.myuko.shared.presentation.screen.episode

/**
 * Holds the landscape fullscreen layout for a few frames after leaving [ScreenMode.WideFull] while
 * the viewport is still wide (the window has not rotated back yet), so the page does not flash the
 * wide normal layout on the way out.
 */
class FullscreenExitHold {
    private var lastRequestedMode: ScreenMode? = null
    private var sequence = 0
    private var activeSequence = 0

    /**
     * Returns the sequence of the hold in progress, 0 when none. [isExchangeSideSheetOpen] is the
     * wide-viewport flag the caller renders with and [isCompactWidth] whether the layout is in
     * picture-in-picture, where no hold applies; a hold ends once [completedSequence] reaches it or
     * fullscreen is requested again.
     */
    fun update(
        requestedMode: ScreenMode,
        isExchangeSideSheetOpen: Boolean,
        isCompactWidth: Boolean,
        completedSequence: Int,
    ): Int {
        val previous = lastRequestedMode
        lastRequestedMode = requestedMode
        if (requestedMode.isFull || isCompactWidth) {
            activeSequence = 0
        } else if (previous == ScreenMode.WideFull && isExchangeSideSheetOpen) {
            sequence += 1
            activeSequence = sequence
        }
        if (activeSequence != 0 && activeSequence == completedSequence) {
            activeSequence = 0
        }
        return activeSequence
    }
}

/** The screen mode of the last committed composition; null before the first. */
class RenderedScreenModeMemo {
    var mode: ScreenMode? = null
}
