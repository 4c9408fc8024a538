package com.yy.myuko.feature.dynamiclayout.condition

import androidx.compose.runtime.staticCompositionLocalOf
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The context visibility conditions are judged in; null judges none. */
val LocalConditionContext = staticCompositionLocalOf<ConditionContext?> { null }

/**
 * Whether the node shows in [context]. Conditions stand in the node's properties under "visibleIf"
 * (loggedIn, vip, minVipRank, platform, minClientVer, maxClientVer); a condition on something the
 * context does not know yet hides the node. With no context or no conditions the node shows.
 */
fun ComponentNode.isVisibleIn(context: ConditionContext?): Boolean {
    val conditions = properties["visibleIf"] as? JsonObject ?: return true
    if (context == null) return true
    return conditions.all { (key, raw) ->
        val value = raw as? JsonPrimitive ?: return@all true
        when (key) {
            "loggedIn" -> context.loggedIn != null && context.loggedIn == value.booleanOrNull
            "vip" -> context.vipKnown && ((context.vipRank ?: 0) > 0) == value.booleanOrNull
            "minVipRank" -> context.vipKnown && (context.vipRank ?: 0) >= (value.intOrNull ?: 0)
            "platform" -> context.platform != null && context.platform.equals(value.contentOrNull, ignoreCase = true)
            "minClientVer" -> context.clientVer != null && context.clientVer >= (value.longOrNull ?: 0)
            "maxClientVer" -> context.clientVer != null && context.clientVer <= (value.longOrNull ?: Long.MAX_VALUE)
            else -> true
        }
    }
}
