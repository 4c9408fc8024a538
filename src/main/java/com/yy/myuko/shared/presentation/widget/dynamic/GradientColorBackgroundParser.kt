/*
 * Decodes a properties JSON object into GradientColorBackgroundProperties just as the decoder
 * does; rememberProperties passes it to the properties cache inside remember.
 */
package com.yy.myuko.shared.presentation.widget.dynamic

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import kotlinx.serialization.json.JsonObject

class GradientColorBackgroundParser : Function1<JsonObject, ComponentProperties> {
  override operator fun invoke(element: JsonObject): ComponentProperties =
      propertiesJson.decodeFromJsonElement(GradientColorBackgroundProperties.serializer(), element)
}
