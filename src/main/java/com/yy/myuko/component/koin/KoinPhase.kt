package com.yy.myuko.component.koin

/**
 * Phases of a [KoinBoot] run, in the order they are entered.
 */
enum class KoinPhase {
    PropertiesLoading,
    ModulesLoading,
    Configuring,
    Starting,
    Ready,
    Running,
    Stopping,
    Stopped,
}
