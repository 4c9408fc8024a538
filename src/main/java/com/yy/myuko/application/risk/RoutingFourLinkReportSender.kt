package com.yy.myuko.application.risk

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.feature.riskcollector.fourlink.FourLinkReportSender
import com.yy.myuko.feature.riskcollector.fourlink.FourLinkWireBody

import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * 路由感知的上报发送器。
 *   - "so" 来源走 loopback（经 RDIC invoker，动作 risk.report）。
 *   - 其他来源：有 RDIC invoker 时同样经它发送，否则经 Ktor HttpClient
 *     POST /api/v1/app/client/risk/report。
 *
 * RDIC invoker 是可选的：为 null 时 "so" 上报返回 false，即发送失败。
 */
class RoutingFourLinkReportSender(
    private val httpClient: HttpClient,
    private val rdicInvoker: SemanticInvoker?,
) : FourLinkReportSender {

    override suspend fun send(body: FourLinkWireBody): Boolean {
        val json = body.toReportJson()
        val source = body.source
        // Only the exact source "so" takes the loopback path. A null or any other source takes the
        // Ktor path.
        return if (source == "so") {
            sendViaLoopback(json)
        } else {
            sendViaKtor(json)
        }
    }

    /// 非 "so" 来源：优先经 RDIC invoker，否则经 Ktor HttpClient
    /// 发原始上报 JSON。
    private suspend fun sendViaKtor(json: String): Boolean {
        // Local copy lets the nullable property smart-cast. With an invoker present, both paths
        // send the same way. Only a null invoker differs: "so" fails, others fall back to HTTP.
        val invoker = rdicInvoker
        return if (invoker != null) {
            // RDIC 路由：交给执行器发送。
            val response = invoker.invoke(
                "risk.report",
                json,
                null,
                null,
                true,
            )
            // Any 2xx counts as sent, e.g. 204 is true while 304 is false.
            response.status in 200..299
        } else {
            val client = httpClient
            val statement = client.preparePost {
                method = HttpMethod.Post
                url("/api/v1/app/client/risk/report")
                contentType(ContentType.Application.Json)
                setBody(json)
            }
            val response = statement.execute()
            response.status.isSuccess()
        }
    }

    /// loopback 路径（来源 "so"）：把上报 JSON 经 RDIC invoker
    /// 以动作 risk.report 发出。
    /// invoker 为 null 时返回 false，即发送失败。
    private suspend fun sendViaLoopback(json: String): Boolean {
        val invoker = rdicInvoker
        if (invoker != null) {
            val response = invoker.invoke(
                "risk.report",
                json,
                null,
                null,
                true,
            )
            // Same success rule as the Ktor path's invoker branch, so both routes report results
            // alike.
            return response.status in 200..299
        } else {
            // loopback 通道未装：返回 false 让调用方把它当作发送失败。
            return false
        }
    }
}
