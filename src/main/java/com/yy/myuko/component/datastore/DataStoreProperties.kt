/*
 * Holds the datastore subdirectory name, which defaults to "datastore".
 */
package com.yy.myuko.component.datastore

import com.yy.myuko.component.koin.KoinPropInstance

@KoinPropInstance("datastore")
data class DataStoreProperties(
    val directory: String = "datastore",
) {
    companion object
}
