package com.yy.myuko.business.base.rdic

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import kotlinx.serialization.Serializable
import kotlin.concurrent.Volatile

/** The semantic ops the server serves (op `rdic.ops`). */
@Serializable
data class RdicOpsApiData(val ops: List<String> = emptyList())

/**
 * Tells whether the server serves a semantic op: the server's list is read once and kept; while it
 * can't be read, [check] answers null.
 */
class RdicOpSupport(private val invoker: SemanticInvoker?) {
    @Volatile
    private var supported: Set<String>? = null

    suspend fun check(op: String): Boolean? {
        supported?.let { return op in it }
        val list = invoker?.invokeSemantic("rdic.ops", "{}", RdicOpsApiData.serializer(), null, isIncognite = true)?.getOrNull()
            ?: return null
        return op in list.ops.toSet().also { supported = it }
    }
}
