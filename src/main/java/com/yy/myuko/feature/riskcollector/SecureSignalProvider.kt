package com.yy.myuko.feature.riskcollector

/** Snapshot of the secure-signal values that go into a [RiskReport]. */
interface SecureSignalProvider {
    fun snapshot(): Map<String, String>
}
