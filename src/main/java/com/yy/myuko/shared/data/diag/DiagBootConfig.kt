/*
 * Holds the diagnostics on/off flag and two optional Sentry DSNs.
 */
package com.yy.myuko.shared.data.diag

data class DiagBootConfig(val enabled: Boolean, val dsnPrimary: String?, val dsnBackup: String?)
