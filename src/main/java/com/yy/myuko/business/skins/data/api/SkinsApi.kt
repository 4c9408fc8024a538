/*
 * Wraps four RDIC semantic calls for skin and UI config. Each public fetch builds a
 * UiConfigRequest and hands it to call, which fills in the client's render info, encodes the
 * request with rdicParamsJson and runs it through invokeSemantic, turning the failure side into an
 * IllegalStateException inside a Result. UiConfigRespDto is the decoded ui.config payload, and
 * toBundle turns it into a SkinsConfigBundle.
 */
package com.yy.myuko.business.skins.data.api

import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.business.base.rdic.rdicParamsJson
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.ThemeConfig
import com.yy.myuko.business.skins.data.models.pageTemplatesOf
import com.yy.myuko.business.skins.font.AppFontOption
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import io.ktor.client.HttpClient
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Skin and UI-config calls over RDIC: `ui.version`, `ui.config` (the whole bundle since a UI
 * version, 0 for all), `skin.list` and `skin.detail`. Each call sends what the client can render.
 */
class SkinsApi(
    private val client: HttpClient,
    private val invoker: SemanticInvoker?,
    private val session: RdicSessionAuthority?,
    private val clientInfoProvider: UiClientInfoProvider?,
) {
    suspend fun fetchUiVersion(): Result<UiVersionRespDto> =
        call("ui.version", UiConfigRequest(), UiVersionRespDto.serializer())

    /**
     * The map to a bundle runs only on success; a failed call passes its failure through
     * unchanged.
     */
    suspend fun fetchConfig(uiVersion: Int): Result<SkinsConfigBundle> =
        call("ui.config", UiConfigRequest(uiVersion = uiVersion), UiConfigRespDto.serializer()).map { it.toBundle() }

    suspend fun fetchSkinsList(): Result<List<SkinsConfig>> =
        call("skin.list", UiConfigRequest(), ListSerializer(SkinsConfig.serializer()))

    suspend fun fetchSkins(skinsId: String?): Result<SkinsConfig> =
        call("skin.detail", UiConfigRequest(skinsId = skinsId), SkinsConfig.serializer())

    private suspend fun <T> call(method: String, request: UiConfigRequest, serializer: kotlinx.serialization.KSerializer<T>): Result<T> {
        // currentOrNull gives null when there is no provider or current() throws, so a failing
        // provider does not stop the request; the four client fields are then sent as null.
        val info = currentOrNull(clientInfoProvider)
        // The copy overwrites only the client fields, so the uiVersion or skinsId a caller set
        // survives.
        val params = rdicParamsJson.encodeToString(
            UiConfigRequest.serializer(),
            request.copy(
                clientVer = info?.clientVer,
                patchVersion = info?.patchVersion,
                components = info?.components,
                baseCapability = info?.baseCapability,
            ),
        )
        // The failure value is folded into the message through its string form, e.g. "skin.list
        // failed: ..." for a failed list call.
        return invoker.invokeSemantic(method, params, serializer, session, isIncognite = true)
            .fold({ Result.failure(IllegalStateException("$method failed: $it")) }, { Result.success(it) })
    }
}

/**
 * One request type serves all four methods: every field defaults to null, each fetch sets at most
 * its own field, and call adds the client fields.
 */
@Serializable
internal data class UiConfigRequest(
    val uiVersion: Int? = null,
    val skinsId: String? = null,
    val clientVer: Long? = null,
    val patchVersion: String? = null,
    val components: List<String>? = null,
    val baseCapability: Int? = null,
)

/** The `ui.config` answer. */
@Serializable
internal data class UiConfigRespDto(
    val skins: List<SkinsConfig> = emptyList(),
    val defaultSkinId: String = "",
    val defaultSkinIdLight: String = "",
    val defaultSkinIdDark: String = "",
    val uiVersion: Int = 0,
    val homeTemplate: String = "",
    val templateVersion: Int = 0,
    val themes: List<ThemeConfig> = emptyList(),
    val fonts: List<UiConfigFontDto> = emptyList(),
    val notModified: Boolean = false,
    val pageTemplates: List<UiPageTemplateDto> = emptyList(),
    val homeTemplateParams: Map<String, String>? = null,
    val paramsNotModified: Boolean? = null,
) {
    /**
     * Copies the response field by field; only fonts and pageTemplates are transformed on the way.
     */
    fun toBundle() = SkinsConfigBundle(
        skins = skins,
        defaultSkinId = defaultSkinId,
        uiVersion = uiVersion,
        defaultSkinIdLight = defaultSkinIdLight,
        defaultSkinIdDark = defaultSkinIdDark,
        homeTemplate = homeTemplate,
        templateVersion = templateVersion,
        themes = themes,
        // Server fonts carry a download URL; the built-in ones come from the app.
        fonts = fonts.filter { it.fontUrl.isNotBlank() }.map {
            // A font with a blank previewText gets a fixed sample string instead, and every server
            // font is marked builtin = false.
            AppFontOption(id = it.id, name = it.name, previewText = it.previewText.ifBlank { "追番刷剧 Aa 0123" }, builtin = false, fontUrl = it.fontUrl)
        },
        notModified = notModified,
        pageTemplates = pageTemplatesOf(pageTemplates),
        homeTemplateParams = homeTemplateParams,
        paramsNotModified = paramsNotModified,
    )
}
