/*
 * Exposes the renegotiate enabled flag under the prefix plus ".enabled"; a null or non-Boolean
 * stored value makes reading it throw.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

class ApiRenegotiatePropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {

    var enabled: Boolean
        get() = props["$prefix.enabled"] as Boolean
        set(enabled) {
            props.properties.put("$prefix.enabled", enabled)
        }
}
