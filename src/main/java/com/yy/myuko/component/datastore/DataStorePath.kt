package com.yy.myuko.component.datastore

import okio.Path

/**
 * The directory that every DataStore file of the app lives in; computed when asked.
 */
fun interface DataStorePath {
    fun getPath(): Path
}
