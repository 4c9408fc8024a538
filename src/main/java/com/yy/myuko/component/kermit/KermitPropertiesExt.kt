package com.yy.myuko.component.kermit

import co.touchlab.kermit.Severity

import com.yy.myuko.component.koin.KoinProperties

private val kermitPropertiesDefaults by lazy { KermitProperties() }

fun KoinProperties.setKermit_severity(value: Severity) {
    // Same key KermitExtender reads when configuring the minimum severity.
    properties["kermit.severity"] = value
}
