package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent

/** Events of the "load more" button. */
sealed interface LoadMoreButtonEvent : ComponentEvent {
    /** The button was tapped. */
    data object Clicked : LoadMoreButtonEvent
}
