/*
 * Adds a singleton AdClient to the Koin module built by this auto-configuration, but only when
 * missInstances reports true for the AdClient type and no mapping in that module already names
 * AdClient. A mapping that binds AdClient as a secondary type makes the block add nothing. One
 * with AdClient as primary type makes it throw. The singleton's factory reads Context and an
 * optional page-presence probe from Koin and passes them to createAdvertisingAdClient.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import android.content.Context
import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances
import com.yy.myuko.feature.ad.facade.AdClient
import org.koin.core.qualifier.TypeQualifier

/**
 * Registers the Advertising [AdClient] in Koin when no other [AdClient] is available.
 */
public val AdvertisingAdAutoConfiguration: KoinAutoConfiguration =
    koinAutoConfiguration("AdvertisingAd") {
        module {
            if (missInstances(TypeQualifier(AdClient::class))) {
                if (!hasBoundAdClientDefinition()) {
                    requireNoAdClientDefinition()
                    // Koin's single creates the client only when AdClient is first resolved, so a
                    // missing Context fails at that point, not when the module loads.
                    single<AdClient> {
                        val context = getOrNull<Context>()
                            ?: throw AdvertisingAdConfigurationException(
                                "Cannot create Advertising AdClient: Context is not registered in Koin appDeclaration",
                            )
                        // An unregistered probe falls back to AdPagePresenceProbe.none instead of
                        // failing.
                        val pagePresenceProbe = getOrNull<AdPagePresenceProbe>() ?: AdPagePresenceProbe.none
                        createAdvertisingAdClient(
                            context = context,
                            adPagePresenceProbe = pagePresenceProbe,
                        )
                    }
                }
            }
        }
    }

internal fun createAdvertisingAdClient(
    context: Context,
    adPagePresenceProbe: AdPagePresenceProbe,
): AdClient {
    return AdvertisingAdClient(context, adPagePresenceProbe)
}

private fun org.koin.core.module.Module.hasBoundAdClientDefinition(): Boolean {
    return mappings.values.any { mapping ->
        val definition = mapping.beanDefinition
        // Example: a definition with primary type X that also binds AdClient returns true, while
        // one whose primary type is AdClient returns false.
        definition.primaryType != AdClient::class && AdClient::class in definition.secondaryTypes
    }
}

private fun org.koin.core.module.Module.requireNoAdClientDefinition() {
    val hasClientMapping = mappings.values.any { mapping ->
        val definition = mapping.beanDefinition
        definition.primaryType == AdClient::class || AdClient::class in definition.secondaryTypes
    }
    if (hasClientMapping) {
        throw AdvertisingAdConfigurationException(
            "Cannot register Advertising AdClient because another adapter already registered AdClient",
        )
    }
}
