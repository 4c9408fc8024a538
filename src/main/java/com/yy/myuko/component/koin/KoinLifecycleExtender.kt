package com.yy.myuko.component.koin

/**
 * A hook into the [KoinBoot] phases. The boot calls [doPhaseChange] for every phase; its default
 * hands the phase to the matching do* method, each of which does nothing by default.
 */
interface KoinLifecycleExtender {
    fun doPhaseChange(phase: KoinPhase, context: KoinBootContext) {
        when (phase) {
            KoinPhase.PropertiesLoading -> doPropertiesLoading(context)
            KoinPhase.ModulesLoading -> doModulesLoading(context)
            KoinPhase.Configuring -> doConfiguring(context)
            KoinPhase.Starting -> doStarting(context)
            KoinPhase.Ready -> doReady(context)
            KoinPhase.Running -> doRunning(context)
            KoinPhase.Stopping -> doStopping(context)
            KoinPhase.Stopped -> doStopped(context)
        }
    }

    fun doPropertiesLoading(context: KoinBootContext) {}
    fun doModulesLoading(context: KoinBootContext) {}
    fun doConfiguring(context: KoinBootContext) {}
    fun doStarting(context: KoinBootContext) {}
    fun doReady(context: KoinBootContext) {}
    fun doRunning(context: KoinBootContext) {}
    fun doStopping(context: KoinBootContext) {}
    fun doStopped(context: KoinBootContext) {}
}
