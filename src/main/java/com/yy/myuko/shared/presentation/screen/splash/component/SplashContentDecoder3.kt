/*
 * Turns a JSON properties object into SplashContentProperties through propertiesJson; its body
 * matches SplashContentDecoder2 line for line.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

public class SplashContentDecoder3 : (JsonObject) -> ComponentProperties {
  override fun invoke(properties: JsonObject): ComponentProperties {
    return propertiesJson.decodeFromJsonElement<SplashContentProperties>(properties)
  }
}
