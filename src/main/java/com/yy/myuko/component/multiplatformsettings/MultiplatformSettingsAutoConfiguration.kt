/*
 * Registers the settings beans in Koin only where nothing is bound yet: a Settings.Factory built
 * by settingsFactory, and a Settings definition that creates one store per call from a name
 * parameter.
 */
package com.yy.myuko.component.multiplatformsettings

import com.russhwolf.settings.Settings
import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances
import org.koin.core.qualifier.TypeQualifier

val MultiplatformSettingsAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration("MultiplatformSettings") {
    module {
        val isSingleSettingsFactoryCreation = missInstances(TypeQualifier(Settings.Factory::class))
        if (isSingleSettingsFactoryCreation) {
            val settingsFactoryCreation = settingsFactory()

            single(definition = settingsFactoryCreation)
        }

        val isSettingsCreation = missInstances(TypeQualifier(Settings::class))
        if (isSettingsCreation) {
            // This is a factory, not a single: each resolution calls create again with the String
            // parameter, so every caller must pass a name.
            factory<Settings> { (name: String) ->
                get<Settings.Factory>().create(name)
            }
        }
    }
}
