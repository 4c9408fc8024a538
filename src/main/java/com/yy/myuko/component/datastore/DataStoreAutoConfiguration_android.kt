/*
 * Supplies the Koin definition that builds a DataStorePath inside the app's data directory.
 */
package com.yy.myuko.component.datastore

import android.content.Context

import com.yy.myuko.core.io.toFile
import com.yy.myuko.core.system.files

import okio.Path.Companion.toOkioPath

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The subfolder name comes from the "datastore.directory" Koin property, or from
 * DataStoreProperties' default when that property is unset.
 */
internal fun dataStorePath(): Scope.(ParametersHolder) -> DataStorePath = {
    val context: Context = get()
    val directory = getKoin().getProperty<String>("datastore.directory")
        ?: DataStoreProperties().directory
    DataStorePath {
        // The directory name is resolved against the data directory, so the default "datastore"
        // gives <dataDir>/datastore.
        context.files.dataDir.toFile().toOkioPath().resolve(directory)
    }
}
