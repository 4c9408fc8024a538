package com.yy.myuko.application.rdic

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.rdic.RdicChannel

/**
 * Brings up the RDIC channel: its invoker is declared while modules load, so every API that asks
 * for a [com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker] gets it, and its transport
 * starts with the container.
 */
internal class RdicExtender : KoinLifecycleExtender {
    private var channel: RdicChannel? = null

    override fun doModulesLoading(context: KoinBootContext) {
        val baseUrl = context.properties["ktor.client.request.url"]?.toString().orEmpty()
        val created = RdicChannel(baseUrl)
        channel = created
        context.koin.loadModules(listOf(created.module))
    }

    override fun doStarting(context: KoinBootContext) {
        channel?.start()
    }

    override fun doStopping(context: KoinBootContext) {
        channel?.stop()
    }
}
