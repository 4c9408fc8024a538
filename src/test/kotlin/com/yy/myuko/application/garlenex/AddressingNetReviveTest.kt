/*
 * Tests AddressingNetworkRevive through AddressingNetReviveCollector fed a fixed sequence of
 * online flags. A forced resolve is counted only when going from offline to online while the
 * client state is present and not Ready.
 */
package com.yy.myuko.application.garlenex

import com.yy.myuko.component.ktor.addressing.AddressingNetworkRevive
import com.yy.myuko.feature.addressing.model.ClientState
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AddressingNetReviveTest {
    /**
     * Each call builds a fresh revive, so counts never carry over between cases.
     */
    private fun run(state: ClientState?, online: List<Boolean>): Int {
        var resolves = 0
        val revive = AddressingNetworkRevive(state = { state }, onForceResolve = { resolves += 1 })
        runBlocking { flowOf(*online.toTypedArray()).collect(AddressingNetReviveCollector(revive)) }
        return resolves
    }

    @Test
    fun `coming back online resolves again a client that is not ready`() {
        // Failed gets one offline-to-online step, so one resolve. Resolving gets two such steps,
        // so two.
        assertEquals(1, run(ClientState.Failed, listOf(false, true)))
        assertEquals(2, run(ClientState.Resolving, listOf(false, true, false, true)))
    }

    @Test
    fun `no resolve at start, while online, for a ready client or without a client`() {
        // A first online value is no return from offline, so true,true gives 0. Ready and a
        // missing state give 0 even on a real return.
        assertEquals(0, run(ClientState.Failed, listOf(true, true)))
        assertEquals(0, run(ClientState.Ready, listOf(false, true)))
        assertEquals(0, run(null, listOf(false, true)))
    }
}
