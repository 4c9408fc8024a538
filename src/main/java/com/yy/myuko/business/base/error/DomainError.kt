package com.yy.myuko.business.base.error

/**
 * Errors as the data layer reports them (network, security, storage, parsing). UI code turns them
 * into [GenericError] through [toGenericError].
 */
sealed class DomainError {
    sealed class Network : DomainError() {
        /** The request did not get an answer; the subtypes tell why when that is known. */
        open class NoConnection(open val cause: Throwable? = null) : Network() {
            /** The service could not be reached (busy or down). */
            class ServiceUnreachable(cause: Throwable? = null) : NoConnection(cause)

            /** The connection broke after the request was sent; the server may have acted on it. */
            class ResultUncertain(cause: Throwable? = null) : NoConnection(cause)

            override fun toString(): String = "${this::class.simpleName}(cause=$cause)"
        }

        data class Timeout(val cause: Throwable? = null) : Network()
        data class DNS(val cause: Throwable? = null) : Network()
        data class SSL(val cause: Throwable? = null) : Network()
        data class Http(val code: Int, val description: String = "", val cause: Throwable? = null) : Network()
        data object Unauthorized : Network()
    }

    sealed class Security : DomainError() {
        data class Initialization(val cause: Throwable? = null) : Security()
        data class Validation(val cause: Throwable? = null) : Security()
        data class Encryption(val cause: Throwable? = null) : Security()
    }

    data class Persistence(val cause: Throwable? = null) : DomainError()
    data object Serialization : DomainError()
    data class Unknown(val cause: Throwable? = null) : DomainError()
}
