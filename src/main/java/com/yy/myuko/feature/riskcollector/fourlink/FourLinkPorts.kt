package com.yy.myuko.feature.riskcollector.fourlink

/** Signs a report's canonical payload; null or blank means no signature (the link is skipped). */
interface FourLinkReportSigner {
    suspend fun sign(payload: String): String?
}

/** Delivers a signed report body; true when the server took it. */
interface FourLinkReportSender {
    suspend fun send(body: FourLinkWireBody): Boolean
}
