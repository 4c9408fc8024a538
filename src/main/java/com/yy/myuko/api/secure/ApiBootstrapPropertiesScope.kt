/*
 * Exposes one Long setting held in KoinProperties under the prefix plus
 * ".backgroundRefreshThresholdMs". The getter casts the stored value to Long.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

class ApiBootstrapPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  var backgroundRefreshThresholdMs: Long
    get() = props["$prefix.backgroundRefreshThresholdMs"] as Long
    set(thresholdMs) {
      props.properties["$prefix.backgroundRefreshThresholdMs"] = thresholdMs
    }
}
