/*
 * Decodes a JsonObject into SearchRowProperties with the shared propertiesJson settings and
 * returns it as ComponentProperties. Input that does not match throws.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class SearchRowPropertiesDecoder2 : (JsonObject) -> ComponentProperties {
    override fun invoke(data: JsonObject): ComponentProperties {
        return propertiesJson.decodeFromJsonElement<SearchRowProperties>(data)
    }
}
