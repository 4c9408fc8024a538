/*
 * Gives a boot's setup code write access to its KoinBoot. Each call appends to, or writes into,
 * the boot's collections, which KoinBoot.run reads later. appDeclaration blocks are kept here
 * instead and only run where the appDeclaration property is invoked.
 */
package com.yy.myuko.component.koin

import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import org.koin.core.module.Module
import org.koin.dsl.KoinAppDeclaration

/**
 * Collects what a [KoinBoot] runs: properties, modules, extenders, auto configurations and
 * app declarations.
 */
class KoinBootDSL(private val koinBoot: KoinBoot) {
    private val appDeclarations = mutableListOf<KoinAppDeclaration>()

    /** Every [appDeclaration] block, run in order when Koin starts. */
    val appDeclaration: KoinAppDeclaration = { appDeclarations.forEach { it() } }

    fun properties(block: KoinProperties.() -> Unit) {
        koinBoot.properties.block()
    }

    /**
     * A later value overwrites an earlier one under the same key. Null values stay in the map, but
     * KoinBoot.run does not save them into Koin's property registry.
     */
    fun properties(values: Map<String, Any?>) {
        koinBoot.properties.properties.putAll(values)
    }

    fun modules(vararg modules: Module) {
        koinBoot.modules += modules
    }

    /**
     * The module is built right away and is loaded after any modules added before it.
     */
    fun module(block: Module.() -> Unit) {
        koinBoot.modules += org.koin.dsl.module(moduleDeclaration = block)
    }

    fun extenders(vararg extenders: KoinLifecycleExtender) {
        koinBoot.extenders += extenders
    }

    fun autoConfigurations(vararg autoConfigurations: KoinAutoConfiguration) {
        koinBoot.autoConfigurations += autoConfigurations
    }

    fun appDeclaration(block: KoinAppDeclaration) {
        appDeclarations += block
    }
}
