package com.yy.myuko.shared.data.dial

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's switch for the network-quality check ("dial"): [visible] says whether the setting is
 * offered at all (as the server's switch last said), [optIn] whether the user has turned it on.
 * The choice is kept in [settings].
 */
class DialUserSwitch(
    private val settings: Settings,
    private val fetchVisible: suspend () -> Boolean,
) {
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    private val _optIn = MutableStateFlow(settings.getBoolean(KEY_OPT_IN, false))
    val optIn: StateFlow<Boolean> = _optIn.asStateFlow()

    /** Asks the server's switch whether the setting is offered. */
    suspend fun dialSwitchSync() {
        _visible.value = fetchVisible()
    }

    fun setOptIn(optIn: Boolean) {
        settings.putBoolean(KEY_OPT_IN, optIn)
        _optIn.value = optIn
    }

    private companion object {
        const val KEY_OPT_IN = "dialOptIn"
    }
}
