/*
 * Decodes a node's JSON properties into RankPagerProperties using the shared propertiesJson
 * configuration. If the JSON does not match the serializer, kotlinx.serialization throws, and this
 * class does not catch it.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import kotlinx.serialization.json.JsonObject

class RankPagerPropertiesDecoder : (JsonObject) -> ComponentProperties {
    override fun invoke(json: JsonObject): ComponentProperties {
        return propertiesJson.decodeFromJsonElement(RankPagerProperties.serializer(), json)
    }
}
