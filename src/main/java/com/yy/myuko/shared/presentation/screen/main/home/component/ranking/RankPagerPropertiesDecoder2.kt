/*
 * Gives the same decoding as RankPagerPropertiesDecoder by delegating invoke to a new instance of
 * it.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.json.JsonObject

class RankPagerPropertiesDecoder2 : (JsonObject) -> ComponentProperties by RankPagerPropertiesDecoder()
