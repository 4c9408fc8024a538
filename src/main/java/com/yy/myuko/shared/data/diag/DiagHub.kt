package com.yy.myuko.shared.data.diag

/**
 * Process-wide meeting point of the diagnostics parts: the boot checks ([DiagBoot]) publish the
 * facts, the boot store and config and a one-shot boot finding; the running [DiagReporter]
 * registers itself here.
 */
object DiagHub {
    @Volatile
    var facts: DiagFacts? = null

    @Volatile
    var ringLog: RingLog? = null

    /** Waits (bounded) for the boot checks; a no-op until [DiagBoot] installs it. */
    @Volatile
    var bootChecksGate: () -> Unit = {}

    @Volatile
    var bootStore: PrefsDiagBootStore? = null

    @Volatile
    var bootConfig: DiagBootConfig? = null

    /** A suspected native crash of the previous run, found at boot; reported once. */
    @Volatile
    var bootFinding: String? = null

    /** Set once the reporter took (or tried to take) [bootFinding]; a later finding is reported at once. */
    @Volatile
    var bootFindingTaken: Boolean = false

    @Volatile
    var reporter: DiagReporter? = null

    /** Takes the boot finding, leaving none. */
    @Synchronized
    fun takeBootFinding(): String? {
        val finding = bootFinding
        bootFinding = null
        return finding
    }

    /** The ring log, flushed, as text; null without a ring log. */
    fun dump(): String? = ringLog?.tail(1_126_400)
}
