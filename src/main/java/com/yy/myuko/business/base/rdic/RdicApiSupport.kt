package com.yy.myuko.business.base.rdic

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.component.ktor.addressing.rdic.RdicCircuitOpenException
import com.yy.myuko.component.ktor.addressing.rdic.RdicTimeoutException
import com.yy.myuko.component.ktor.addressing.rdic.RdicTransportException
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.MyukoProfile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** [rdicParamsJson] for callers that read it through a function. */
fun getRdicParamsJson(): Json = rdicParamsJson

/** Decodes response bodies; fields the client does not know are skipped. */
private val rdicResponseJson = Json { ignoreUnknownKeys = true }

/** Call tracing is for development builds only. */
fun isRdicTraceProfile(profile: MyukoProfile): Boolean = profile == MyukoProfile.Dev

/** The `rdic.trace` build property ("1") turns call tracing on. */
object RdicTraceSwitch {
    fun on(): Boolean = MyukoBuildConfig.get("rdic.trace") == "1"
}

/**
 * Calls the semantic operation [method] with [paramsJson] and decodes a 2xx body with [serializer].
 * With [isIncognite] the call goes out without a session when logged out; otherwise a missing
 * session is [DomainError.Network.Unauthorized]. After a 401 the session is renewed once and the
 * call sent again. Error bodies `{"code":..,"message":..}` give the code and description of
 * [DomainError.Network.Http]. A null invoker means no RDIC channel: the service is unreachable.
 */
suspend fun <T> SemanticInvoker?.invokeSemantic(
    method: String,
    paramsJson: String,
    serializer: KSerializer<T>,
    session: RdicSessionAuthority? = null,
    isIncognite: Boolean = false,
): Either<DomainError, T> {
    val invoker = this ?: return DomainError.Network.NoConnection.ServiceUnreachable().left()
    return try {
        var authorization = session?.authorization()
        if (authorization == null && !isIncognite) return DomainError.Network.Unauthorized.left()
        var response = invoker.invoke(method, paramsJson, null, authorization, false)
        if (response.status == 401 && session != null && session.renewAfterUnauthorized()) {
            authorization = session.authorization()
            response = invoker.invoke(method, paramsJson, null, authorization, false)
        }
        coroutineContext[RdicResponseArrival]?.onArrival?.invoke(method)
        when (response.status) {
            in 200..299 -> rdicResponseJson.decodeFromString(serializer, response.body).right()
            401 -> DomainError.Network.Unauthorized.left()
            else -> httpError(response.status, response.body).left()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: SerializationException) {
        DomainError.Serialization.left()
    } catch (e: IllegalArgumentException) {
        // kotlinx.serialization reports a malformed body as an IllegalArgumentException subtype.
        DomainError.Serialization.left()
    } catch (e: RdicTimeoutException) {
        DomainError.Network.Timeout(e).left()
    } catch (e: RdicCircuitOpenException) {
        DomainError.Network.NoConnection.ServiceUnreachable(e).left()
    } catch (e: RdicTransportException) {
        // A request already written may have been carried out by the server.
        (if (e.written) DomainError.Network.NoConnection.ResultUncertain(e) else DomainError.Network.NoConnection(e)).left()
    } catch (e: Exception) {
        DomainError.Unknown(e).left()
    }
}

/** An error answer: the service's own code and message when the body carries them. */
private fun httpError(status: Int, body: String): DomainError.Network.Http {
    val obj = runCatching { rdicResponseJson.parseToJsonElement(body) as? JsonObject }.getOrNull()
    val code = obj?.get("code")?.jsonPrimitive?.intOrNull?.takeIf { it != 0 } ?: status
    val message = obj?.get("message")?.jsonPrimitive?.contentOrNull ?: obj?.let { "" } ?: body
    return DomainError.Network.Http(code, message)
}
