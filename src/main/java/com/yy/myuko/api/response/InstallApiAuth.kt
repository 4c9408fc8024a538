/*
 * Installs the Ktor Auth plugin with the given providers and narrows re-authorization to 401
 * responses whose decoded API envelope carries a renewable business code.
 */
package com.yy.myuko.api.response

import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.call.save
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthProvider
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonElement

private val renewableAuthCodes = setOf(4012)

internal fun HttpClientConfig<*>.installApiAuth(providers: List<AuthProvider>) {
  // With no providers the Auth plugin is not installed at all.
  if (providers.isEmpty()) return
  Auth {
    this.providers.addAll(providers)
    reAuthorizeOnResponse { response -> shouldReauthorize(response) }
  }
}

// 判断是否需要重新认证：状态码必须为 401，且业务响应码属于可续期集合。
private suspend fun shouldReauthorize(response: HttpResponse): Boolean {
  if (response.status != HttpStatusCode.Unauthorized) return false
  // If the body cannot be decoded as the envelope, no re-authorization is attempted.
  val envelope = runCatching {
    // save() buffers the body, so decoding it here leaves the response readable for later
    // consumers.
    response.call.save().response.body<ApiResponse<JsonElement>>()
  }.getOrNull() ?: return false
  return envelope.code in renewableAuthCodes
}
