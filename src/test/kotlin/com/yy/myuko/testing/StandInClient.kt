package com.yy.myuko.testing

import arrow.core.getOrElse
import backend.BackendServer
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.component.ktor.addressing.rdic.rdicSemanticPath
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.auth.model.LoginApiRequest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The tests' way to the backend stand-in (stubs/backend): its invokers, an in-memory session and a logged-in account. */
object StandInClient {
    private val http: HttpClient = HttpClient.newHttpClient()

    /** POSTs each op to the running [server] as HttpRdicLink sends it; [before] sees the op and its params first. */
    fun overHttp(server: BackendServer, before: (op: String, params: String?) -> Unit = { _, _ -> }) = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            before(op, params)
            val request = HttpRequest.newBuilder(URI(server.baseUrl + rdicSemanticPath(op)))
                .header("X-ZQ-Semantic-Op", op).header("Content-Type", "application/json")
                .apply { authorization?.let { header("Authorization", it) } }
                .POST(HttpRequest.BodyPublishers.ofString(params ?: "{}")).build()
            val reply = http.send(request, HttpResponse.BodyHandlers.ofString())
            return RdicResponse(reply.statusCode(), reply.body())
        }
    }

    /** Answers each op in-process through [server]'s handlers, with no HTTP; [before] sees the op and its params first. */
    fun inProcess(server: BackendServer, before: (op: String, params: String?) -> Unit = { _, _ -> }) = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            before(op, params)
            val (status, body) = server.answer(op, params.orEmpty(), authorization)
            return RdicResponse(status, body)
        }
    }

    /** In-memory settings whose every name shares one store. */
    fun sharedStoreSettings(): Settings.Factory = object : Settings.Factory {
        private val store = PropertiesSettings(Properties())
        override fun create(name: String?): Settings = store
    }

    /** In-memory settings with a store of its own for each name. */
    fun storePerNameSettings(): Settings.Factory = object : Settings.Factory {
        private val stores = HashMap<String?, Settings>()
        override fun create(name: String?): Settings = stores.getOrPut(name) { PropertiesSettings(Properties()) }
    }

    /** In-memory settings that hand out a new empty store on each create. */
    fun newStoreSettings(): Settings.Factory = object : Settings.Factory {
        override fun create(name: String?): Settings = PropertiesSettings(Properties())
    }

    /** A logged-out session kept in [settings]. */
    fun session(settings: Settings.Factory = sharedStoreSettings()) = AuthSessionManager(AuthSettings(settings, null))

    /** Registers [account] and logs in through [invoker] as the app sends it: [session] then carries the server's tokens. */
    suspend fun login(invoker: SemanticInvoker, session: AuthSessionManager, account: String, deviceId: String = "dev-1") {
        suspend fun call(op: String, params: String): JsonObject =
            invoker.invokeSemantic(op, params, JsonObject.serializer(), session, true).getOrElse { error("$op: $it") }
        call("auth.register", """{"account":"$account","password":"secret1"}""")
        val reply = call("auth.login", getRdicParamsJson().encodeToString(LoginApiRequest.serializer(),
            LoginApiRequest(account, "secret1", deviceId, "Pixel")))
        session.onLoggedIn(reply["userId"]!!.jsonPrimitive.content, reply["accessToken"]!!.jsonPrimitive.content,
            reply["refreshToken"]!!.jsonPrimitive.content, null, null)
    }

    /** Registers [account] and logs in straight through [server]'s handlers; gives the login's answer (userId, accessToken, ...). */
    fun loginInProcess(server: BackendServer, account: String, deviceId: String? = null): JsonObject {
        server.answer("auth.register", """{"account":"$account","password":"secret1"}""", null)
        val device = deviceId?.let { ""","deviceId":"$it"""" }.orEmpty()
        return Json.parseToJsonElement(server.answer("auth.login", """{"account":"$account","password":"secret1"$device}""", null).second).jsonObject
    }
}
