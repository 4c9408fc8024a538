/*
 * Exposes kermit.severity as a typed KoinProperties property. Reads go through
 * resolveKermitSeverity, and writes store the Severity value as is.
 */
package com.yy.myuko.component.kermit

import co.touchlab.kermit.Severity

import com.yy.myuko.component.koin.KoinProperties

private val kermitPropertiesDefaults by lazy { KermitProperties() }

var KoinProperties.kermit_severity: Severity
    get() = resolveKermitSeverity(this["kermit.severity"])
    set(value) {
        properties["kermit.severity"] = value
    }
