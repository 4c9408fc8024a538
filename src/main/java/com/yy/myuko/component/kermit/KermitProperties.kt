/*
 * Serializable kermit settings bound to the kermit prefix; severity defaults to Info.
 */
package com.yy.myuko.component.kermit

import co.touchlab.kermit.Severity

import com.yy.myuko.component.koin.KoinPropInstance

import kotlinx.serialization.Serializable

@Serializable
@KoinPropInstance(preKey = "kermit")
data class KermitProperties(
    val severity: Severity = Severity.Info
)
