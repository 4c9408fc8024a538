/*
 * Wraps a JSON array of modifier entries as an inline value class and renders it as a readable
 * call chain.
 */
package com.yy.myuko.feature.dynamiclayout.components

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonPrimitive

@Serializable
@JvmInline
value class ModifierProperties(private val jsonArray: JsonArray = buildJsonArray { }) {
    override fun toString(): String {
        // Entries are joined with a newline and tab, so {"type":"padding","value":8} prints as
        // .padding(8), and a missing type prints as null.
        return "Modifier" + jsonArray.joinToString("\n\t") { element ->
            if (element is JsonObject) {
                val type = element["type"]?.jsonPrimitive?.content
                ".$type(${element["value"]})"
            } else {
                ".[$element]"
            }
        }
    }
}
