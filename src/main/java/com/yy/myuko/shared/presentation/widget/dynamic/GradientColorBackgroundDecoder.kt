/*
 * Decodes a properties JSON object into GradientColorBackgroundProperties with its generated
 * serializer and propertiesJson; decodeProperties passes it to the properties cache.
 */
package com.yy.myuko.shared.presentation.widget.dynamic

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import kotlinx.serialization.json.JsonObject

class GradientColorBackgroundDecoder : Function1<JsonObject, ComponentProperties> {
  override operator fun invoke(element: JsonObject): ComponentProperties =
      propertiesJson.decodeFromJsonElement(GradientColorBackgroundProperties.serializer(), element)
}
