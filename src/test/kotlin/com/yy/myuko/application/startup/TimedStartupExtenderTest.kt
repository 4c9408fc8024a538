/*
 * Checks that wrapping a KoinLifecycleExtender with timed keeps its behavior. A full boot and
 * close of Koin still reaches the wrapped starting, running and stopping hooks in that order. An
 * exception thrown from a wrapped hook reaches the caller of doPhaseChange with its message
 * unchanged.
 */
package com.yy.myuko.application.startup

import com.yy.myuko.component.koin.KoinBoot
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.koin.KoinPhase
import com.yy.myuko.component.koin.KoinProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.Koin
import org.koin.core.context.stopKoin

class TimedStartupExtenderTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun timedExtenderStillRunsEachPhaseOfTheWrappedOneAndLetsItsFailurePass() {
        val seen = mutableListOf<String>()
        val inner = object : KoinLifecycleExtender {
            override fun doStarting(context: KoinBootContext) { seen += "starting" }
            override fun doRunning(context: KoinBootContext) { seen += "running" }
            override fun doStopping(context: KoinBootContext) { seen += "stopping" }
        }
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        dsl.extenders(inner.timed("Inner"))
        boot.run(dsl.appDeclaration).koin.close()
        assertEquals(listOf("starting", "running", "stopping"), seen)

        val failing = object : KoinLifecycleExtender {
            override fun doRunning(context: KoinBootContext) = error("boom")
        }
        val thrown = runCatching {
            // doPhaseChange is called directly with a bare Koin and empty KoinProperties, so no
            // boot is involved. runCatching holds the exception so its message can be compared
            // with the one given to error.
            failing.timed("Failing").doPhaseChange(KoinPhase.Running, KoinBootContext(Koin(), KoinProperties()))
        }
        assertEquals("boom", thrown.exceptionOrNull()?.message)
    }
}
