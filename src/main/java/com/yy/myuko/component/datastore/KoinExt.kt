/*
 * Builds a JsonDataStoreSerializer. The default Json skips unknown keys, writes default-valued
 * fields and pretty-prints, so stored files stay readable and still load after fields are removed.
 */
package com.yy.myuko.component.datastore

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

fun <T> jsonDataStoreSerializer(
    defaultValue: T,
    serializer: KSerializer<T>,
    json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    },
) = JsonDataStoreSerializer(
    defaultValue = defaultValue,
    serializer = serializer,
    json = json,
)
