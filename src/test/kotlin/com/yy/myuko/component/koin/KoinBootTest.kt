/*
 * Exercises the boot sequence built from KoinBoot and KoinBootDSL. Each test fills a DSL with
 * modules, properties, auto-configurations or extenders, passes its appDeclaration to boot.run,
 * and inspects the resulting Koin. Together the tests pin down three behaviours. Extenders are
 * called per phase in registration order, and again when Koin closes. Properties from typed
 * builders and from string maps merge, and are exposed both as Koin properties and as objects
 * decoded by prefix. Auto-configurations run in ascending order, are skipped when their match is
 * false, and leave alone beans the host already declared.
 */
package com.yy.myuko.component.koin

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.component.kermit.KermitExtender
import com.yy.myuko.component.kermit.kermit
import com.yy.myuko.component.kermit.kermit_severity
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances
import com.yy.myuko.component.koin.configuration.propertyInstance
import com.yy.myuko.component.hotplug.HotplugProperties
import com.yy.myuko.component.multiplatformsettings.multiplatformSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class KoinBootTest {
    @After
    fun tearDown() {
        // Stops any global Koin context started during the test, so a context from one test does
        // not remain for the next.
        stopKoin()
    }

    /**
     * Appends "name:phase" and "name:ready=value" entries to a shared list, so the interleaving of
     * two extenders can be compared against one expected sequence.
     */
    private class Recorder(private val name: String, private val log: MutableList<String>) : KoinLifecycleExtender {
        override fun doPhaseChange(phase: KoinPhase, context: KoinBootContext) {
            log += "$name:$phase"
            super.doPhaseChange(phase, context)
        }

        override fun doReady(context: KoinBootContext) {
            // Resolves the String single from the booted Koin, so the entry also proves the module
            // bean is resolvable when the ready callback runs.
            log += "$name:ready=${context.koin.get<String>()}"
        }
    }

    @Test
    fun bootWalksPhasesInOrderAndStopsOnClose() {
        val log = mutableListOf<String>()
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        dsl.modules(module { single { "app" } })
        dsl.extenders(Recorder("a", log), Recorder("b", log))
        // The appDeclaration holds everything the DSL collected; the returned koin is kept so the
        // test can close it and observe shutdown.
        val koin = boot.run(dsl.appDeclaration).koin

        // Phases run PropertiesLoading, ModulesLoading, Configuring, Starting, Ready, Running,
        // with "a" before "b" in each. Each ready line sits right after its own extender's Ready
        // entry and before the next extender's.
        assertEquals(
            listOf(
                "a:PropertiesLoading", "b:PropertiesLoading", "a:ModulesLoading", "b:ModulesLoading",
                "a:Configuring", "b:Configuring", "a:Starting", "b:Starting",
                "a:Ready", "a:ready=app", "b:Ready", "b:ready=app", "a:Running", "b:Running",
            ),
            log,
        )
        assertEquals(KoinPhase.Running, boot.phase)

        log.clear()
        // Closing the Koin instance drives Stopping and then Stopped through both extenders in
        // registration order, so shutdown follows the Koin lifecycle rather than a call on boot.
        koin.close()
        assertEquals(listOf("a:Stopping", "b:Stopping", "a:Stopped", "b:Stopped"), log)
    }

    @Test
    fun propertiesReachKoinAndDecodeUnderTheirPrefix() {
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        dsl.properties {
            multiplatformSettings { desktop { name = "com.yy.myuko.debug" } }
            kermit { severity = Severity.Debug }
        }
        // Build properties arrive as strings and are merged over the DSL values.
        dsl.properties(mapOf("hotplug.appId" to "a1", "hotplugX.appId" to "no", "kermit.severity" to "Warn"))
        var decoded: HotplugProperties? = null
        // Starts non-null, so the later assertNull proves propertyInstance returned null for a
        // type with no matching keys.
        var missing: AppProperties.Logger? = AppProperties.Logger()
        // The probe runs during boot, inside the configuration scope where propertyInstance is
        // available, and copies its results out to the local variables.
        dsl.autoConfigurations(koinAutoConfiguration("Probe") {
            decoded = propertyInstance<HotplugProperties>()
            missing = propertyInstance<AppProperties.Logger>()
        })
        dsl.extenders(KermitExtender())
        val koin = boot.run(dsl.appDeclaration).koin

        // Nested builder calls flatten to dotted keys under the "multiplatform-settings" prefix.
        assertEquals("com.yy.myuko.debug", koin.getProperty<String>("multiplatform-settings.desktop.name"))
        assertEquals(HotplugProperties(appId = "a1"), decoded)
        assertNull(missing)
        // The merged value is readable through the KoinProperties bean named
        // managedKoinProperties, and KermitExtender applies it to Kermit's global config.
        assertEquals(Severity.Warn, koin.get<KoinProperties>(managedKoinProperties).kermit_severity)
        assertEquals(Severity.Warn, Logger.config.minSeverity)
    }

    @Test
    fun autoConfigurationsRunByOrderWhenMatchedAndYieldToHostBeans() {
        val ran = mutableListOf<String>()
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        dsl.module { single<CharSequence> { "host" } }
        // Registration order differs from the expected run order. "Early" has Int.MIN_VALUE, "Off"
        // has order 0 but a match that always fails, and "Late" uses the default order, so only
        // Early then Late run.
        dsl.autoConfigurations(
            koinAutoConfiguration("Late") {
                ran += "Late"
                module {
                    // CharSequence is already declared by the host module, so "default" is not
                    // added. Number is absent, so 1 is declared.
                    if (missInstances<CharSequence>()) single<CharSequence> { "default" }
                    if (missInstances<Number>()) single<Number> { 1 }
                }
            },
            koinAutoConfiguration("Off", order = 0, match = { false }) { ran += "Off" },
            koinAutoConfiguration("Early", order = Int.MIN_VALUE) { ran += "Early" },
        )
        val koin = boot.run(dsl.appDeclaration).koin

        assertEquals(listOf("Early", "Late"), ran)
        assertEquals("host", koin.get<CharSequence>())
        assertEquals(1, koin.get<Number>())
    }
}
