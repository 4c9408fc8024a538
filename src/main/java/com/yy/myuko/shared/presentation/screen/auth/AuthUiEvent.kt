package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent

/**
 * Every auth event is also a ComponentEvent, so it can be passed wherever a ComponentEvent is
 * accepted.
 */
sealed interface AuthUiEvent : ComponentEvent {
    /**
     * Equality and hash depend only on privacy, so two clicks with the same flag are
     * interchangeable values.
     */
    data class AgreementClicked(val privacy: Boolean) : AuthUiEvent

    /**
     * Events with no data are singletons; equals checks only the type.
     */
    data object ForgetPasswordClicked : AuthUiEvent

    data object NavigatePopBack : AuthUiEvent
}
