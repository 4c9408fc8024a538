package com.yy.myuko.business.base.rdic

import kotlinx.serialization.json.Json

/** Encodes semantic call parameters: defaults written, nulls left out. */
val rdicParamsJson: Json = Json {
    encodeDefaults = true
    explicitNulls = false
}
