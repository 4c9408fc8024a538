/*
 * Formatting helpers for the signer: the lowercase hex SHA-256 of raw bytes, and the UTC calendar
 * date for an epoch second.
 */
@file:JvmName("HotplugArc1SignerKt")

package com.yy.myuko.component.hotplug

import com.yy.myuko.core.crypto.toHexLowercase
import com.yy.myuko.core.io.DigestAlgorithm
import com.yy.myuko.core.io.digest
import kotlin.jvm.JvmName
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.io.bytestring.ByteString

internal fun sha256Hex(value: ByteArray): String =
    digest(ByteString(*value), DigestAlgorithm.SHA256).let(::toHexLowercase)

/**
 * Produces a zero-padded yyyy-MM-dd date in UTC, so 86399 gives 1970-01-01 and 86400 gives
 * 1970-01-02.
 */
internal fun utcDateString(epochSeconds: Long): String =
    Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.UTC).date.let { date ->
        "${date.year.toString().padStart(4, '0')}-" +
            "${date.monthNumber.toString().padStart(2, '0')}-" +
            date.dayOfMonth.toString().padStart(2, '0')
    }
