/*
 * Checks how SharedMoveStepState chooses between stepping and animating the shared move from the
 * SDK level, a debug override and a remote config switch, and which decisions it reports through
 * the tag callback that fills tags.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedMoveStepStateTest {
    /**
     * Every state built in a test appends its key-value tags here, in order.
     */
    private val tags = mutableListOf<Pair<String, String>>()

    private fun state(sdkInt: Int?, debugOverride: Boolean? = null) =
        SharedMoveStepState({ sdkInt }, { debugOverride }, { key, value -> tags += key to value })

    @Test
    fun android12StepsWhileTheRemoteSwitchIsOnAndAnimatesOnceTheConfigTurnsItOff() {
        val state = state(31)
        assertFalse(state.sharedMoveAnimated())
        assertEquals(listOf("shared_move" to "step"), tags)

        // The value "off" turns the switch off, so API 31 animates and a new "anim" tag follows.
        state.applyConfigs(mapOf(SharedMoveStepA12.CONFIG_KEY to "off"))
        assertTrue(state.sharedMoveAnimated())
        assertEquals(listOf("shared_move" to "step", "shared_move" to "anim"), tags)
    }

    @Test
    fun aMissingConfigKeepsTheSwitchAndTheSameStateIsNotTaggedAgain() {
        val state = state(32)
        // A null map and the value "1" both leave the switch on, and the unchanged decision adds
        // no second tag.
        state.applyConfigs(null)
        state.applyConfigs(mapOf(SharedMoveStepA12.CONFIG_KEY to "1"))
        assertFalse(state.sharedMoveAnimated())
        assertEquals(listOf("shared_move" to "step"), tags)
    }

    @Test
    fun theDebugOverrideWinsOverTheRemoteSwitch() {
        // An override of false turns the switch off on API 31 without any config.
        assertTrue(state(31, debugOverride = false).sharedMoveAnimated())
    }

    @Test
    fun otherVersionsIgnoreTheSwitchAndAnUnknownVersionIsNeverTagged() {
        assertFalse(state(29).sharedMoveAnimated())
        assertTrue(state(33).sharedMoveAnimated())
        assertEquals(listOf("shared_move" to "step", "shared_move" to "anim"), tags)
        tags.clear()
        // With no SDK level known the move animates and nothing is tagged.
        assertTrue(state(null).sharedMoveAnimated())
        assertTrue(tags.isEmpty())
    }
}
