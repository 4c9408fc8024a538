/*
 * Holds optional intro and outro ranges; trimmedForMainContent is true if either was dropped for
 * main content.
 */
package com.yy.myuko.shared.domain.playback.model

data class EpisodeSkipRanges(
    val intro: LongRange?,
    val outro: LongRange?,
    val droppedIntroForMainContent: Boolean,
    val droppedOutroForMainContent: Boolean,
) {
    val trimmedForMainContent: Boolean
        get() = droppedIntroForMainContent || droppedOutroForMainContent
}
