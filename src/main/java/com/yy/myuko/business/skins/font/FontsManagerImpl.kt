/*
 * Holds the selected font id and the list of selectable fonts as read-only state flows, both
 * backed by a settings store named "fonts". At construction the id is read with "system" as the
 * default, and the list is builtinFontOptions followed by server fonts decoded from the stored
 * JSON. mergeServerFonts replaces the non-builtin part of the list, persists it, and moves the
 * selection to "system" if the old id is gone. applyFont accepts only ids in the current list.
 */
package com.yy.myuko.business.skins.font

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class FontsManagerImpl(
    settingsFactory: Settings.Factory,
) : FontsManager {
    private val settings: Settings = settingsFactory.create("fonts")

    /**
     * This stored id is not checked against the font list at startup.
     */
    private val _currentFontId = MutableStateFlow(settings.getString("currentFontId", "system"))
    override val currentFontId: StateFlow<String> = _currentFontId.asStateFlow()

    private val _availableFonts = MutableStateFlow(builtinFontOptions + restoreServerFonts())
    override val availableFonts: StateFlow<List<AppFontOption>> = _availableFonts.asStateFlow()

    override fun applyFont(id: String) {
        val availableFonts = _availableFonts.value
        if (availableFonts.isEmpty()) return

        if (availableFonts.any { option -> option.id == id }) {
            _currentFontId.value = id
            settings.putString("currentFontId", id)
        }
    }

    /**
     * With ignoreEmpty false, an empty server list drops the list back to builtins and clears the
     * stored fonts, but it keeps the selection because the check below needs a non-empty list.
     */
    override fun mergeServerFonts(server: List<AppFontOption>, ignoreEmpty: Boolean) {
        if (server.isEmpty() && ignoreEmpty) return

        val builtinIds = builtinFontOptions.map { option -> option.id }.toSet()
        // A server entry whose id matches a builtin is dropped, so the builtin always wins;
        // repeated server ids are kept.
        val serverOnly = server.filterNot { option -> option.id in builtinIds }
        _availableFonts.value = builtinFontOptions + serverOnly
        persistServerFonts(serverOnly)

        // The fallback only takes effect if "system" is in the list, since applyFont ignores
        // unknown ids.
        if (server.isNotEmpty() && _availableFonts.value.none { option -> option.id == _currentFontId.value }) {
            applyFont("system")
        }
    }

    @Serializable
    data class StoredFont(
        val id: String,
        val name: String,
        val previewText: String = "追番刷剧 Aa 0123",
        val fontUrl: String = "",
    )

    private fun persistServerFonts(fonts: List<AppFontOption>) {
        val stored = fonts.map { option ->
            StoredFont(
                id = option.id,
                name = option.name,
                previewText = option.previewText,
                fontUrl = option.fontUrl,
            )
        }
        /**
         * Encoding or write failures are swallowed, so the in-memory list can differ from what is
         * stored.
         */
        runCatching {
            settings.putString("serverFonts", StoreJson.encodeToString(StoredListSerializer, stored))
        }
    }

    private fun restoreServerFonts(): List<AppFontOption> {
        val json = settings.getStringOrNull("serverFonts") ?: return emptyList()
        return runCatching {
            StoreJson.decodeFromString(StoredListSerializer, json)
        }.getOrDefault(emptyList())
            .filter { item -> item.id.isNotBlank() && item.fontUrl.isNotBlank() }
            .filterNot { item -> item.id in builtinFontOptions.map { it.id } }
            .map { item ->
                AppFontOption(
                    id = item.id,
                    name = item.name,
                    previewText = item.previewText,
                    builtin = false,
                    fontUrl = item.fontUrl,
                )
            }
    }

    companion object {
        private val StoreJson = Json { ignoreUnknownKeys = true }
        private val StoredListSerializer = ListSerializer(StoredFont.serializer())
    }
}
