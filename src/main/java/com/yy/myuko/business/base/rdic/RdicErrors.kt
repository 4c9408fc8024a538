package com.yy.myuko.business.base.rdic

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError

/** A code the service put in its answer (four digits and up), not an HTTP status. */
fun isServerBusinessCode(error: DomainError.Network.Http): Boolean = error.code !in 100..599

/** The gateway answered 404 "... op not registered": the server does not know this operation. */
fun DomainError.isRdicOpNotRegistered(): Boolean =
    this is DomainError.Network.Http && code == 404 && description.endsWith("op not registered")

@JvmName("isRdicOpNotRegisteredOf")
fun isRdicOpNotRegistered(error: DomainError?): Boolean = error?.isRdicOpNotRegistered() == true

/** The same answer when it came as a thrown error: a message in its cause chain ends with "op not registered". */
@JvmName("isRdicOpNotRegisteredThrown")
fun isRdicOpNotRegistered(error: Throwable?): Boolean =
    generateSequence(error) { it.cause }.any { it.message.orEmpty().endsWith("op not registered") }

/** A gateway status (502, 503, 504) from the transport: worth a retry. */
fun GenericError.isRdicGatewayTransient(): Boolean =
    this is GenericError.Network.Http && !serverBusinessCode && code in 502..504

/** Keeps the first and last two characters of a card number or password for logs. */
fun String.maskCardValueForLog(): String =
    if (length <= 4) "*".repeat(length) else take(2) + "*".repeat(length - 4) + takeLast(2)
