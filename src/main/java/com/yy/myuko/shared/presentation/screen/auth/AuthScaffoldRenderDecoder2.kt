/*
 * Decodes a node's JSON properties into AuthScaffoldProperties with propertiesJson; a malformed
 * object makes decodeFromJsonElement throw.
 */
package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import kotlinx.serialization.json.JsonObject

internal class AuthScaffoldRenderDecoder2 : (JsonObject) -> ComponentProperties {
    override fun invoke(properties: JsonObject): ComponentProperties =
        propertiesJson.decodeFromJsonElement(AuthScaffoldProperties.serializer(), properties)
}
