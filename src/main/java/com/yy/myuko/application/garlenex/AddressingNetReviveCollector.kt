package com.yy.myuko.application.garlenex

import com.yy.myuko.component.ktor.addressing.AddressingNetworkRevive
import kotlinx.coroutines.flow.FlowCollector

/** Hands each online state of the network monitor to [revive]. */
internal class AddressingNetReviveCollector(private val revive: AddressingNetworkRevive) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        revive.onOnline(value)
    }
}
