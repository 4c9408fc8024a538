package com.yy.myuko.app

/**
 * Debug override of the JNA-dispatch Ok sampling percentage: the system property
 * `myuko.debug.jna_ok_sample_pct` (1..100) wins over the stored one; null when unset or invalid.
 */
object JnaOkSampleDebug {
    const val PROPERTY = "myuko.debug.jna_ok_sample_pct"

    fun overridePct(): Int? = System.getProperty(PROPERTY)?.trim()?.toIntOrNull()?.takeIf { it in 1..100 }
}
