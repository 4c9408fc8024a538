/*
 * Declares the "DataStore" Koin auto-configuration, which supplies a system FileSystem, a
 * DataStorePath and a DataStoreFactory. The factory's two get() calls resolve whichever FileSystem
 * and DataStorePath are bound, whether these defaults or others.
 */
package com.yy.myuko.component.datastore

import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances

import okio.FileSystem

import org.koin.core.qualifier.TypeQualifier

val DataStoreAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration("DataStore") {
    module {
        // Each default is only registered when no instance of that type is bound yet.
        if (missInstances(TypeQualifier(FileSystem::class))) {
            single { FileSystem.SYSTEM }
        }

        if (missInstances(TypeQualifier(DataStorePath::class))) {
            // dataStorePath() returns the definition lambda itself, so it is passed directly
            // instead of being wrapped in braces.
            single(definition = dataStorePath())
        }
        if (missInstances(TypeQualifier(DataStoreFactory::class))) {
            single { DataStoreFactory(get(), get()) }
        }
    }
}
