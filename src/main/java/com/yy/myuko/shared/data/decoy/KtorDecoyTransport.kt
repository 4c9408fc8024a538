/*
 * Posts each decoy request as a JSON body through the given HttpClient.
 */
package com.yy.myuko.shared.data.decoy

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** 用应用的 [HttpClient]（带接口基址）发诱饵请求；应答读完即丢。 */
class KtorDecoyTransport(private val client: HttpClient) : DecoyTransport {
    override suspend fun send(request: DecoyRequest) {
        // The path is relative and resolved by the client's configured base. bodyAsText reads the
        // whole reply, which is then discarded; a network error is thrown up to the engine.
        client.post(request.path) {
            contentType(ContentType.Application.Json)
            setBody(request.body)
        }.bodyAsText()
    }
}
