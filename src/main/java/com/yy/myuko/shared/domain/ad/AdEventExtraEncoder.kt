package com.yy.myuko.shared.domain.ad

/** Encodes the diagnostic of an ad SDK error into the extra text of an event report. */
interface AdEventExtraEncoder {
    fun encode(diagnostic: AdSdkErrorDiagnostic): String
}
