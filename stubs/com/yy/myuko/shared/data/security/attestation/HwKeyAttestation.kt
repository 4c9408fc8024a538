/*
 * Stand-in for the device's hardware-backed key attestation (a key pair made in the secure
 * element of the phone, whose certificate chain carries the attestation challenge). This JVM host
 * has no such hardware, so it answers with no chain, as a phone without hardware-backed keys does.
 */
package com.yy.myuko.shared.data.security.attestation

object HwKeyAttestation {
    /** Base64 certificate chain (leaf first) of a fresh attested key over [challenge]; null without hardware. */
    fun certificateChain(challenge: ByteArray): List<String>? = null
}
