package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.feature.addressing.AddressingClient
import com.yy.myuko.feature.addressing.model.Endpoint

/**
 * What [AddressingPlugin] routes by: the endpoints of a request's group (its host) and where it
 * reports failed attempts and asks for a new resolve.
 */
interface AddressingRegistry {
    /** The endpoints of [groupKey], best first; empty sends the request as it is. */
    fun endpoints(groupKey: String): List<Endpoint>

    fun reportFailure(groupKey: String, endpoint: Endpoint, failure: EndpointFailure)

    fun forceResolve()

    /** No addressing: no group has endpoints. */
    object Empty : AddressingRegistry {
        override fun endpoints(groupKey: String): List<Endpoint> = emptyList()

        override fun reportFailure(groupKey: String, endpoint: Endpoint, failure: EndpointFailure) = Unit

        override fun forceResolve() = Unit
    }
}

/** The registry over [client]: its resolved endpoints, its failure reports and resolves. */
internal class ClientAddressingRegistry(private val client: AddressingClient) : AddressingRegistry {
    override fun endpoints(groupKey: String): List<Endpoint> = client.endpoints(groupKey)

    override fun reportFailure(groupKey: String, endpoint: Endpoint, failure: EndpointFailure) {
        client.reportEndpointFailure(
            groupKey,
            endpoint.host ?: endpoint.ip.orEmpty(),
            endpoint.port,
            failure.kind,
            failure.message,
        )
    }

    override fun forceResolve() = client.forceResolve()
}
