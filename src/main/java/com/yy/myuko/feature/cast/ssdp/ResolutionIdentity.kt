/*
 * Identifies a resolution by USN plus optional boot and config IDs.
 */
package com.yy.myuko.feature.cast.ssdp

internal data class ResolutionIdentity(
    val usn: String,
    val bootId: String?,
    val configId: String?,
)
