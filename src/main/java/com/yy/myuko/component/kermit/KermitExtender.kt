/*
 * Hooks into the koin boot lifecycle to set Kermit's global minimum log severity in the
 * configuring phase. Every other phase override only calls the interface's default behaviour.
 */
package com.yy.myuko.component.kermit

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.koin.KoinPhase

class KermitExtender : KoinLifecycleExtender {
    override fun doPropertiesLoading(context: KoinBootContext) {
        super.doPropertiesLoading(context)
    }

    override fun doModulesLoading(context: KoinBootContext) {
        super.doModulesLoading(context)
    }

    override fun doConfiguring(context: KoinBootContext) {
        // Reads the same key kermit_severity writes; resolveKermitSeverity decides what an
        // absent value yields.
        val severity = resolveKermitSeverity(context.properties["kermit.severity"])
        // Applies to Kermit's global Logger, so messages below this severity are dropped from then
        // on.
        Logger.setMinSeverity(severity)
        // Reports the chosen severity through the boot context's logger. The message is built
        // lazily, inside the block, only when that logger lets Info through.
        context.logger.logBlock(Severity.Info, "KermitExtender", null) { "setMinSeverity :" + severity }
    }

    override fun doStarting(context: KoinBootContext) {
        super.doStarting(context)
    }

    override fun doReady(context: KoinBootContext) {
        super.doReady(context)
    }

    override fun doRunning(context: KoinBootContext) {
        super.doRunning(context)
    }

    override fun doStopping(context: KoinBootContext) {
        super.doStopping(context)
    }

    override fun doStopped(context: KoinBootContext) {
        super.doStopped(context)
    }

    override fun doPhaseChange(phase: KoinPhase, context: KoinBootContext) {
        super.doPhaseChange(phase, context)
    }

}
