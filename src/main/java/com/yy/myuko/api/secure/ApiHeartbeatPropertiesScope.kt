/*
 * Maps the heartbeat on/off switch to the KoinProperties entry named prefix plus ".enabled",
 * casting reads to Boolean.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

class ApiHeartbeatPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  var enabled: Boolean
    get() = props["$prefix.enabled"] as Boolean
    set(enabled) {
      props.properties["$prefix.enabled"] = enabled
    }
}
