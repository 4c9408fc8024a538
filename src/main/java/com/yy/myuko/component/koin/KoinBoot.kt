@file:OptIn(KoinInternalApi::class)

package com.yy.myuko.component.koin

import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.KoinAutoConfigurationScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.extension.KoinExtension
import org.koin.core.module.Module
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.module

/**
 * Runs a boot: starts Koin, then walks the phases. PropertiesLoading saves the properties into
 * Koin and declares them under [managedKoinProperties]; ModulesLoading loads the modules;
 * Configuring runs the auto configurations (by order, each whose match accepts) into one module;
 * Starting creates eager instances; Ready and Running follow. Closing Koin walks Stopping and
 * Stopped. Every phase is handed to each extender, in the order they were added.
 */
class KoinBoot {
    internal val properties = KoinProperties()
    internal val modules = mutableListOf<Module>()
    internal val extenders = mutableListOf<KoinLifecycleExtender>()
    internal val autoConfigurations = mutableListOf<KoinAutoConfiguration>()

    var phase: KoinPhase? = null
        private set

    fun run(appDeclaration: KoinAppDeclaration): KoinApplication {
        val application = startKoin {
            logger(KermitKoinLoggerAdapter(properties.app_logger_level))
            appDeclaration()
        }
        val koin = application.koin
        val context = KoinBootContext(koin, properties)

        enter(KoinPhase.PropertiesLoading, context)
        koin.propertyRegistry.saveProperties(properties.filterValues { it != null }.mapValues { it.value!! })
        koin.declare(properties, managedKoinProperties)

        enter(KoinPhase.ModulesLoading, context)
        koin.loadModules(modules)

        enter(KoinPhase.Configuring, context)
        val configured = module {}
        autoConfigurations.sortedBy { it.order }.forEach { configuration ->
            val scope = KoinAutoConfigurationScope(koin, configured)
            if (with(configuration) { scope.match() }) {
                KoinBootTrace.begin("autoConfiguration ${configuration.name}")
                try {
                    with(configuration) { scope.configure() }
                } finally {
                    KoinBootTrace.end()
                }
            }
        }
        koin.loadModules(listOf(configured))

        enter(KoinPhase.Starting, context)
        koin.createEagerInstances()
        koin.extensionManager.registerExtension("KoinBoot", object : KoinExtension {
            override fun onRegister(koin: org.koin.core.Koin) = Unit
            override fun onClose() {
                enter(KoinPhase.Stopping, context)
                enter(KoinPhase.Stopped, context)
            }
        })

        enter(KoinPhase.Ready, context)
        enter(KoinPhase.Running, context)
        return application
    }

    private fun enter(phase: KoinPhase, context: KoinBootContext) {
        this.phase = phase
        extenders.forEach { extender ->
            KoinBootTrace.begin("$phase $extender")
            try {
                extender.doPhaseChange(phase, context)
            } finally {
                KoinBootTrace.end()
            }
        }
    }
}
