/*
 * Registers a Koin singleton AdClient under the name HoneyAd, built lazily as a HoneyAdClient from
 * the registered Context and honeyProviderAuthority. It is skipped when missInstances says
 * AdClient already exists, or when this module binds AdClient as a secondary type. It throws when
 * the module declares AdClient as a primary type.
 */
package com.yy.myuko.feature.ad.adapter.honey

import android.content.Context
import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances
import com.yy.myuko.feature.ad.facade.AdClient
import org.koin.core.module.Module

/**
 * Honey SDK adapter 的 Koin 自动配置入口。
 *
 * 宿主需要在 appDeclaration 中注册 Context 并注册
 * [HoneyAdAutoConfiguration]，即可获得基于 Honey provider authority 创建的
 * [AdClient]。已有 [AdClient] 时不会重复注册。
 */
val HoneyAdAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration(
    name = "HoneyAd",
) {
    module {
        // A secondary-type binding skips registration quietly, while a primary-type AdClient
        // definition passes this check and is rejected below.
        if (missInstances<AdClient>() && !hasBoundAdClientDefinition()) {
            requireNoAdClientDefinition()
            single<AdClient> {
                // Resolved on first creation of the singleton, so a missing Context fails there,
                // not at module load.
                val context = getOrNull<Context>()
                    ?: throw HoneyAdConfigurationException(
                        "Cannot create Honey AdClient: Context is not registered in Koin appDeclaration",
                    )
                createHoneyAdClient(context)
            }
        }
    }
}

internal fun createHoneyAdClient(context: Context): AdClient {
    return HoneyAdClient(
        context = context,
        providerAuthority = honeyProviderAuthority,
    )
}

/**
 * True, for example, for a definition whose primary type is another class but which also binds
 * AdClient.
 */
private fun Module.hasBoundAdClientDefinition(): Boolean {
    return mappings.values.any { factory ->
        val definition = factory.beanDefinition
        definition.primaryType != AdClient::class &&
            definition.secondaryTypes.contains(AdClient::class)
    }
}

/**
 * Runs only after hasBoundAdClientDefinition returned false, so any match here has AdClient as its
 * primary type.
 */
private fun Module.requireNoAdClientDefinition() {
    if (mappings.values.any { factory ->
            val definition = factory.beanDefinition
            definition.primaryType == AdClient::class ||
                definition.secondaryTypes.contains(AdClient::class)
        }
    ) {
        throw HoneyAdConfigurationException(
            "Cannot register Honey AdClient because another adapter already registered AdClient",
        )
    }
}
