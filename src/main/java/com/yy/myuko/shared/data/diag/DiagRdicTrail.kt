package com.yy.myuko.shared.data.diag

import com.yy.myuko.component.ktor.addressing.rdic.RdicCallRecord

/**
 * The last [capacity] RDIC calls, oldest first, and the current streak of failed calls: any
 * outcome other than "ok" extends it, an "ok" resets it.
 */
class DiagRdicTrail(private val capacity: Int = 20) {
    private val lock = Any()
    private val records = ArrayDeque<RdicCallRecord>()
    private var streak = 0

    /** Records [r] and returns the failure streak it leaves. */
    fun record(r: RdicCallRecord): Int = synchronized(lock) {
        records.addLast(r)
        while (records.size > capacity) records.removeFirst()
        streak = if (r.outcome == "ok") 0 else streak + 1
        streak
    }

    fun snapshot(): List<RdicCallRecord> = synchronized(lock) { records.toList() }
}
