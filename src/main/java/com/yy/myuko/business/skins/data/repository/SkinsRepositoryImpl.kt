/*
 * Keeps the current skin and the server-driven UI config (home template, its params, page
 * templates, theme colours, fonts and per-mode default skins) as StateFlows, and persists them
 * through SkinsSettings. restoreAndRefresh restores the stored skin when its required resource
 * fields are present, then refreshFromRemote asks uiConfigFetchVersion whether to fetch a bundle
 * and hands the bundle to applyConfigBundle. A skin becomes current only after its resources
 * preload successfully, so a failed check leaves the previous skin in place. A bundle that is not
 * notModified and drops the current skin, or delivers no skins, triggers revertToBundledSkins.
 * switchSkins tries the local cache before the remote source and marks the result as the user's
 * pick.
 */
package com.yy.myuko.business.skins.data.repository

import com.yy.myuko.business.skins.cache.SkinsCacheManager
import com.yy.myuko.business.skins.cache.SkinsMemoryWarm
import com.yy.myuko.business.skins.cache.missingRequiredResourceFields
import com.yy.myuko.business.skins.data.api.SkinsApi
import com.yy.myuko.business.skins.data.api.SkinsConfigBundle
import com.yy.myuko.business.skins.data.api.UiClientInfoProvider
import com.yy.myuko.business.skins.data.api.currentOrNull
import com.yy.myuko.business.skins.data.local.HomeTemplateAcceptor
import com.yy.myuko.business.skins.data.local.HomeTemplateParamsStore
import com.yy.myuko.business.skins.data.local.HomeTemplateStore
import com.yy.myuko.business.skins.data.local.PageTemplateStore
import com.yy.myuko.business.skins.data.local.SkinsSettings
import com.yy.myuko.business.skins.data.models.PageTemplate
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.SkinsDarkMode
import com.yy.myuko.business.skins.data.models.ThemeConfig
import com.yy.myuko.business.skins.font.FontsManager
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 皮肤仓库实现类
 * 负责管理皮肤配置的获取、缓存和切换
 */
class SkinsRepositoryImpl(
    private val skinsSettings: SkinsSettings,
    private val remoteSource: SkinsApi,
    private val cacheManager: SkinsCacheManager,
    private val fontsManager: FontsManager,
    acceptor: HomeTemplateAcceptor?,
    provider: UiClientInfoProvider?,
) {
    private val logger = logger("SkinsRepositoryImpl")

    // 当前生效的皮肤配置
    private val _currenSkins = MutableStateFlow<SkinsConfig?>(null)
    val currentSkins: Flow<SkinsConfig?> = _currenSkins.asStateFlow()
    val currentSkinsValue: SkinsConfig? get() = _currenSkins.value

    // 当前皮肤是否为用户手动选择
    private val _currentUserPicked = MutableStateFlow(true)
    /**
     * Starts as true and is set from storage by restoreAndRefresh or from a bundle by
     * applyConfigBundle; revertToBundledSkins resets only the in-memory value to true.
     */
    val currentSkinsUserPicked: StateFlow<Boolean> = _currentUserPicked.asStateFlow()

    // 服务端下发的按实际明暗模式的默认皮肤，仅校验通过后写入
    private val _serverDefaultsByMode = MutableStateFlow<Map<ActualDarkMode, SkinsConfig>>(emptyMap())
    /**
     * Written only by the last step of applyConfigBundle and emptied by revertToBundledSkins.
     */
    val serverDefaultsByMode: StateFlow<Map<ActualDarkMode, SkinsConfig>> = _serverDefaultsByMode.asStateFlow()

    // 下发了有效默认皮肤 id 的模式
    private val _serverDefaultExplicitModes = MutableStateFlow<Set<ActualDarkMode>>(emptySet())
    /**
     * A mode is listed when its adopted default equals the non-blank id the server sent for that
     * mode, or when it was listed before and verification kept the previous default.
     */
    val serverDefaultExplicitModes: StateFlow<Set<ActualDarkMode>> = _serverDefaultExplicitModes.asStateFlow()

    // 服务端下发的默认皮肤 id 池（defaultSkinId/+Light/+Dark，去掉空值）
    private val _serverDefaultSkinIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Example: defaultSkinId "a", defaultSkinIdLight "" and defaultSkinIdDark "b" give {"a", "b"}.
     */
    val serverDefaultSkinIds: StateFlow<Set<String>> = _serverDefaultSkinIds.asStateFlow()

    // 首页模板
    private val homeTemplateStore = HomeTemplateStore(skinsSettings, acceptor) { currentOrNull(provider)?.fingerprint }
    /**
     * The store gets a lambda rather than a value, so the fingerprint is read whenever the store
     * calls it and is null when currentOrNull yields null; the initial template is restored
     * synchronously at construction.
     */
    private val _homeTemplate = MutableStateFlow(homeTemplateStore.restore())
    val homeTemplate: StateFlow<String?> = _homeTemplate.asStateFlow()

    // 首页模板变量
    private val homeTemplateParamsStore = HomeTemplateParamsStore(skinsSettings)
    private val _homeTemplateParams = MutableStateFlow(homeTemplateParamsStore.restore())
    val homeTemplateParams: StateFlow<Map<String, String>> = _homeTemplateParams.asStateFlow()

    // 页面模板
    private val pageTemplateStore = PageTemplateStore(skinsSettings)
    private val _pageTemplates = MutableStateFlow(pageTemplateStore.restore())
    val pageTemplates: StateFlow<Map<String, PageTemplate>> = _pageTemplates.asStateFlow()

    // 服务端下发的主题配色列表
    private val _themes = MutableStateFlow<List<ThemeConfig>>(emptyList())
    /**
     * Replaced by every applied bundle, including notModified ones and ones without skins.
     */
    val themes: StateFlow<List<ThemeConfig>> = _themes.asStateFlow()

    /**
     * 按模式采纳默认皮肤：[resolved] 校验通过（在 [poolIds] 内）时写入 [out]，
     * 且下发 id 非空并与之一致时标记为 explicit；否则沿用 [builtIn] 中该模式的值，并保留之前的 explicit 标记。
     */
    private fun adopt(
        out: MutableMap<ActualDarkMode, SkinsConfig>,
        explicitOut: MutableSet<ActualDarkMode>,
        builtIn: Map<ActualDarkMode, SkinsConfig>,
        prevExplicit: Set<ActualDarkMode>,
        poolIds: Set<String>,
        mode: ActualDarkMode,
        resolved: SkinsConfig?,
        remoteId: String,
    ) {
        // A resolved default counts only if its id survived verification in applyConfigBundle.
        val adopted = resolved?.takeIf { it.skinsId in poolIds }
        if (adopted != null) {
            out[mode] = adopted
            // Example: a blank Light id falls back to defaultSkinId "a"; "a" is adopted, but Light
            // is not marked explicit because remoteId is blank.
            if (remoteId.isNotBlank() && adopted.skinsId == remoteId) explicitOut.add(mode)
        } else {
            // The caller passes the previous per-mode defaults as builtIn, so a failed
            // verification keeps the earlier default for this mode; the mode stays absent if there
            // was none.
            builtIn[mode]?.let { out[mode] = it }
            if (mode in prevExplicit) explicitOut.add(mode)
        }
    }

    private suspend fun loadSkins(skinsId: String?, forceRefresh: Boolean, setAsUserSelected: Boolean): Result<SkinsConfig> =
        runCatching {
            logger.d { "加载主题: $skinsId, 强制刷新: $forceRefresh" }

            // A cached config is returned only when its resources verify or are repaired; any
            // other outcome falls through to a remote fetch.
            if (!forceRefresh) {
                val localSkins = skinsSettings.loadSkins(skinsId)
                if (localSkins != null) {
                    logger.d { "从本地缓存加载主题: ${localSkins.skinsName}" }
                    if (verifyAndRepairSkinsResources(localSkins).isSuccess) {
                        return@runCatching localSkins
                    }
                }
            }

            // getOrThrow on the preload aborts before saveSkins, so a skin whose resources fail is
            // neither persisted nor made current.
            val remoteSkins =
                remoteSource.fetchSkins(skinsId).getOrThrow().also {
                    cacheManager.preloadSkinsResources(it, memoryWarm = SkinsMemoryWarm.FirstScreen).getOrThrow()
                    skinsSettings.saveSkins(it)
                }
            remoteSkins
        }.also {
            // The user-picked flag is persisted before the new skin is published, so observers of
            // currentSkins see a consistent flag.
            if (setAsUserSelected && it.isSuccess) {
                setCurrentUserPicked(true)
            }
            // A failed load keeps the current skin and the stored id.
            it.getOrNull()?.let(::setCurrentSkins)
        }

    /**
     * A null skin clears only the in-memory value; the stored current id is left unchanged.
     */
    private fun setCurrentSkins(skins: SkinsConfig?) {
        _currenSkins.value = skins
        if (skins != null) skinsSettings.saveCurrentSkinsId(skins.skinsId)
    }

    private fun setCurrentUserPicked(value: Boolean) {
        skinsSettings.saveCurrentSkinsUserPicked(value)
        _currentUserPicked.value = value
    }

    /**
     * Example: no stored flag, currentId "x" and a generic default "x" give false; currentId "y"
     * gives true.
     */
    private fun storedUserPicked(currentId: String?): Boolean =
        resolveCurrentSkinsUserPicked(skinsSettings.getCurrentSkinsUserPicked(), currentId, skinsSettings.getGenericDefaultSkinId())

    /**
     * 校验本地缓存的皮肤资源，有缺失时重新下载。
     */
    private suspend fun verifyAndRepairSkinsResources(skins: SkinsConfig): Result<Unit> =
        runCatching {
            // verifySkinsResources returns the missing items, and an empty result needs no
            // download.
            val missing = cacheManager.verifySkinsResources(skins)
            if (missing.isNotEmpty()) {
                logger.w { "检测到 ${missing.size} 个资源缺失，重新下载" }
                // A failed re-download throws inside runCatching, so loadSkins treats the cached
                // copy as unusable and fetches remotely.
                cacheManager.preloadSkinsResources(skins, memoryWarm = SkinsMemoryWarm.FirstScreen).getOrThrow()
            }
        }

    /**
     * 应用服务端下发的配置包。
     *
     * 流程：首页模板/模板变量/页面模板/主题配色/字体 → 选定当前皮肤并校验资源（通过才生效）→
     * 按模式校验默认皮肤并更新 [serverDefaultsByMode] 与 [serverDefaultExplicitModes]。
     */
    internal suspend fun applyConfigBundle(
        bundle: SkinsConfigBundle,
        currentId: String?,
        localUiVersion: Int,
        templateVersion: Int?,
        fullFetch: Boolean,
    ) {
        // Templates, params, page templates, themes and fonts are applied first, so they update
        // even when the skin steps below fail or return early.
        _homeTemplate.value = homeTemplateStore.apply(_homeTemplate.value, bundle.homeTemplate, bundle.templateVersion, bundle.notModified, templateVersion)
        // 模板变量单独的 notModified 未下发时沿用整包的 notModified
        _homeTemplateParams.value = homeTemplateParamsStore.apply(_homeTemplateParams.value, bundle.homeTemplateParams, bundle.paramsNotModified ?: bundle.notModified, fullFetch)
        _pageTemplates.value = pageTemplateStore.apply(_pageTemplates.value, bundle.pageTemplates, bundle.notModified)
        _themes.value = bundle.themes
        fontsManager.mergeServerFonts(bundle.fonts, bundle.notModified)
        if (bundle.skins.isEmpty()) {
            // 服务端未下发皮肤：非 notModified 时视为已撤，清池并回落内置；仍采纳 uiVersion
            if (!bundle.notModified) {
                _serverDefaultSkinIds.value = emptySet()
                // With notModified and no skins, the skin state and the default pools are left as
                // they were.
                revertToBundledSkins(currentId, bundle.uiVersion)
            }
            // uiVersion is saved on both branches so the same empty bundle is not fetched again.
            skinsSettings.saveUiVersion(bundle.uiVersion)
            logger.d { "服务端未下发皮肤(uiVersion=${bundle.uiVersion}, notModified=${bundle.notModified})" }
            return
        }
        // Blank ids are filtered out, and the set removes duplicates when the three ids coincide.
        _serverDefaultSkinIds.value = setOf(bundle.defaultSkinId, bundle.defaultSkinIdLight, bundle.defaultSkinIdDark).filterTo(mutableSetOf()) { it.isNotBlank() }
        // The stored generic default feeds storedUserPicked and the userPickedUnknown check in
        // refreshFromRemote.
        skinsSettings.saveGenericDefaultSkinId(bundle.defaultSkinId)
        // 优先当前皮肤，其次服务端默认皮肤；都不在下发列表中时视为已撤
        val matchedSkins = bundle.skins.firstOrNull { it.skinsId == currentId }
        // Example: currentId "x" is not delivered and defaultSkinId "a" is, so "a" becomes the
        // target, matchedSkins is null, and the skin is later marked as not user-picked.
        val targetSkins = matchedSkins
            ?: bundle.skins.firstOrNull { it.skinsId == bundle.defaultSkinId }
            ?: run {
                // Neither id was delivered: the method reverts unless notModified, saves uiVersion
                // and returns before per-mode defaults are touched.
                if (!bundle.notModified) revertToBundledSkins(currentId, bundle.uiVersion)
                skinsSettings.saveUiVersion(bundle.uiVersion)
                return
            }
        val cachedTested = skinsSettings.loadSkins(targetSkins.skinsId)
        val cachedTestedVer = cachedTested?.version
        // With nothing cached, cachedTestedVer is null, so any non-null remote version counts as
        // changed and forces a re-download.
        val versionChanged = cachedTestedVer != targetSkins.version
        if (versionChanged) {
            logger.d {
                "皮肤版本变化(local=$cachedTestedVer -> remote=${targetSkins.version}),强制重下资源并生效"
            }
        }
        // 校验 + 预下载皮肤资源
        val preloadResult = cacheManager
            .preloadSkinsResources(targetSkins, versionChanged, SkinsMemoryWarm.FirstScreen)
            .onSuccess {
                // 校验通过：才持久化、更新当前皮肤与 uiVersion
                skinsSettings.saveSkins(targetSkins)
                // A still-delivered current skin keeps its stored or derived pick flag, while
                // falling back to the server default marks the skin as not user-picked.
                setCurrentUserPicked(
                    if (matchedSkins != null) {
                        storedUserPicked(targetSkins.skinsId)
                    } else {
                        false
                    },
                )
                setCurrentSkins(targetSkins)
                // uiVersion advances only on success, so after a failed preload the next refresh
                // still sees the local version as behind.
                skinsSettings.saveUiVersion(bundle.uiVersion)
            }.onFailure { e ->
                logger.w(e) { "服务端主题校验未通过，不切换，保留当前皮肤(${_currenSkins.value?.skinsName ?: "无，回落默认"})；uiVersion 不推进(本地=$localUiVersion, 下发=${bundle.uiVersion}): ${e.message}" }
                // 当前皮肤已不在下发列表中且非 notModified：视为已撤
                if (currentId != null && matchedSkins == null && !bundle.notModified) {
                    // Reverting requires a current id that is no longer delivered; a mere resource
                    // failure on a still-delivered skin keeps the current skin.
                    revertToBundledSkins(currentId, bundle.uiVersion)
                }
            }

        fun resolveModeDefault(skinId: String, mode: SkinsDarkMode): SkinsConfig? =
            resolveServerModeDefault(bundle.skins, skinId, bundle.defaultSkinId, mode) { picked ->
                logger.w { "服务端 ${mode.name} 默认皮肤 $skinId 的 mode=${picked.supportedDarkMode} 与之不符，不作该模式默认，回落内置" }
            }

        // A blank per-mode id falls back to defaultSkinId inside resolveServerModeDefault.
        val lightDefault = resolveModeDefault(bundle.defaultSkinIdLight, SkinsDarkMode.Light)
        val darkDefault = resolveModeDefault(bundle.defaultSkinIdDark, SkinsDarkMode.Dark)
        // 两默认皮肤各自校验并预下载资源（Light==Dark 只处理一次）；与当前皮肤相同时沿用上面的校验结果
        val verifiedDefaults = listOfNotNull(lightDefault, darkDefault)
            .distinctBy { it.skinsId }
            .filter { skins ->
                if (skins.skinsId == targetSkins.skinsId) {
                    // The target skin was already preloaded above, so its result is reused instead
                    // of preloading it a second time.
                    preloadResult.isSuccess
                } else {
                    val cachedVer = skinsSettings.loadSkins(skins.skinsId)?.version
                    val changed = cachedVer != skins.version
                    // Mode defaults that are not current are preloaded without memory warming and
                    // are saved only when their version changed.
                    cacheManager.preloadSkinsResources(skins, changed, SkinsMemoryWarm.None)
                        .onSuccess { if (changed) skinsSettings.saveSkins(skins) }
                        .onFailure { e ->
                            logger.w(e) { "模式默认皮肤 ${skins.skinsId} 校验未通过，不采用: ${e.message}" }
                        }
                        .isSuccess
                }
            }
        val verifiedIds = verifiedDefaults.map { it.skinsId }.toSet()
        // These snapshots are taken before rebuilding and serve as the fallback in adopt for modes
        // whose default failed.
        val previousDefaults = _serverDefaultsByMode.value
        val previousExplicit = _serverDefaultExplicitModes.value
        val explicitModes = LinkedHashSet<ActualDarkMode>()
        // Light is built before Dark, and explicitModes keeps that insertion order.
        _serverDefaultsByMode.value = buildMap<ActualDarkMode, SkinsConfig> {
            adopt(this, explicitModes, previousDefaults, previousExplicit, verifiedIds, ActualDarkMode.Light, lightDefault, bundle.defaultSkinIdLight)
            adopt(this, explicitModes, previousDefaults, previousExplicit, verifiedIds, ActualDarkMode.Dark, darkDefault, bundle.defaultSkinIdDark)
        }
        _serverDefaultExplicitModes.value = explicitModes
    }

    /**
     * Passes the remote result through without caching or changing state.
     */
    suspend fun getSkinsList(): Result<List<SkinsConfig>> =
        remoteSource.fetchSkinsList()

    /**
     * 皮肤实时刷新：刷新失败仅记录日志，保持当前皮肤。
     */
    suspend fun refreshCurrentSkins(): Result<SkinsConfig?> = runCatching {
        // The inner runCatching swallows refresh failures, so the outer result always succeeds
        // with whatever skin is current afterwards.
        runCatching {
            val current = skinsSettings.getCurrentSkinsId()
            refreshFromRemote(current)
        }.onFailure { e ->
            logger.w(e) { "皮肤实时刷新失败，保持当前皮肤: ${e.message}" }
        }
        _currenSkins.value
    }

    /**
     * 先恢复本地缓存的当前皮肤（必需资源结构完整时），再从服务端刷新；刷新失败保持本地/默认皮肤。
     */
    suspend fun restoreAndRefresh(): Result<SkinsConfig?> = runCatching {
        val id = skinsSettings.getCurrentSkinsId()
        if (id != null) {
            val current = skinsSettings.loadSkins(id)
            if (current != null) {
                // Only the presence of required fields is checked here; missing files are detected
                // later by verifySkinsResources in refreshFromRemote.
                val missing = current.missingRequiredResourceFields()
                if (missing.isEmpty()) {
                    // The stored flag is published without being written back.
                    _currentUserPicked.value = storedUserPicked(id)
                    _currenSkins.value = current
                } else {
                    logger.w { "本地皮肤 ${current.skinsName}(${current.skinsId}) 必需资源结构不完整，不恢复(回落默认): 缺失字段: ${missing.joinToString()}" }
                }
            }
        }
        // The id is passed even when restoration was refused, so missingCurrentSkins becomes true
        // and a full fetch follows.
        runCatching { refreshFromRemote(id) }.onFailure { e ->
            logger.w(e) { "服务端主题刷新失败，保持本地/默认皮肤: ${e.message}" }
        }
        _currenSkins.value
    }

    /**
     * 切换到指定皮肤，成功时标记为用户手动选择。
     */
    suspend fun switchSkins(skinsId: String?): Result<SkinsConfig> = loadSkins(skinsId, forceRefresh = false, setAsUserSelected = true)

    // 先拉取服务端 UI 版本，由 uiConfigFetchVersion 决定是否以及按哪个版本全量拉取配置包（null 表示跳过）
    private suspend fun refreshFromRemote(currentId: String?) {
        val localUiVersion = skinsSettings.getUiVersion()
        val serverFp = remoteSource.fetchUiVersion().getOrNull()
        // A failed version fetch becomes -1, which uiConfigFetchVersion treats as an unknown
        // server version.
        val serverUiVersion = serverFp?.uiVersion ?: -1
        val templateStale = homeTemplateStore.isStale(serverFp?.templateVersion)
        val hasCurrentSkins = _currenSkins.value != null
        val cur = _currenSkins.value
        // 当前皮肤有资源缺失
        val skinIncomplete = cur != null && cacheManager.verifySkinsResources(cur).isNotEmpty()
        val missingCurrentSkins = !hasCurrentSkins && currentId != null
        val paramsUnsynced = homeTemplateParamsStore.isUnsynced()
        // The userPickedUnknown argument is true when a current id exists but neither a pick flag
        // nor a generic default id is stored.
        val refreshVersion = uiConfigFetchVersion(
            localUiVersion,
            serverUiVersion,
            hasCurrentSkins,
            skinIncomplete,
            missingCurrentSkins,
            templateStale,
            currentId != null && skinsSettings.getCurrentSkinsUserPicked() == null && skinsSettings.getGenericDefaultSkinId() == null,
            paramsUnsynced,
        )

        if (refreshVersion == null) {
            logger.d {
                "UI 主题本地版本未落后($localUiVersion >= $serverUiVersion)，跳过全量拉取"
            }
            // Returning here leaves templates and skins unchanged and makes no config request.
            return
        }

        if (templateStale) {
            logger.i { "home_template_store full fetch: templateVersion=${serverFp?.templateVersion}" }
        }
        // A failed config fetch throws out to the callers, which log it and keep the current skin.
        val bundle = remoteSource.fetchConfig(refreshVersion).getOrThrow()
        // A refresh version of 0 tells applyConfigBundle that this is a full fetch for the
        // template params.
        applyConfigBundle(bundle, currentId, localUiVersion, serverFp?.templateVersion, refreshVersion == 0)
    }

    /**
     * 服务端已撤皮肤：清当前皮肤选择与按模式默认皮肤，回落内置。
     */
    private fun revertToBundledSkins(currentId: String?, uiVersion: Int) {
        logger.i { "服务端已撤皮肤 $currentId(uiVersion=$uiVersion)，清当前皮肤，回落内置" }
        // Stored selection is cleared before the in-memory flows, so a restore after this point
        // finds no current id.
        skinsSettings.clearCurrentSkinsSelection()
        // Only the in-memory flag is set here; the stored flag is left to
        // clearCurrentSkinsSelection.
        _currentUserPicked.value = true
        _currenSkins.value = null
        _serverDefaultsByMode.value = emptyMap()
        _serverDefaultExplicitModes.value = emptySet()
    }
}

/**
 * Whether the current skin counts as the user's pick: the stored flag, or when none is stored,
 * every skin but the server's generic default.
 */
internal fun resolveCurrentSkinsUserPicked(stored: Boolean?, currentId: String?, genericDefaultId: String?): Boolean =
    stored ?: (currentId == null || currentId != genericDefaultId)

/**
 * The delivered skin to use as [mode]'s default: [skinId], or [defaultSkinId] when blank. A skin
 * whose dark mode is not [mode] is refused and reported through [onModeMismatch].
 */
internal fun resolveServerModeDefault(
    skins: List<SkinsConfig>,
    skinId: String,
    defaultSkinId: String,
    mode: SkinsDarkMode,
    onModeMismatch: (SkinsConfig) -> Unit,
): SkinsConfig? {
    // Example: a blank skinId with defaultSkinId "a" looks up "a".
    val id = skinId.ifBlank { defaultSkinId }
    val picked = skins.firstOrNull { it.skinsId == id } ?: return null
    // A delivered skin whose declared dark mode differs from the requested mode is reported and
    // refused, so adopt falls back to the previous default.
    if (SkinsDarkMode.fromString(picked.supportedDarkMode) != mode) {
        onModeMismatch(picked)
        return null
    }
    return picked
}

/**
 * The UI version to fetch the config bundle for, or null to skip: 0 (a full fetch) when local
 * state is incomplete or the server version is unknown without a current skin, the local version
 * when the server's is newer, else null.
 */
internal fun uiConfigFetchVersion(
    localUiVersion: Int,
    serverUiVersion: Int,
    hasCurrentSkins: Boolean,
    skinIncomplete: Boolean,
    missingCurrentSkins: Boolean,
    templateStale: Boolean,
    userPickedUnknown: Boolean,
    paramsUnsynced: Boolean,
): Int? = when {
    // Any sign of incomplete or unsynced local state forces a full fetch, whatever the versions.
    skinIncomplete || missingCurrentSkins || templateStale || userPickedUnknown || paramsUnsynced -> 0
    // With the server version unknown, a fetch happens only when there is no current skin, and it
    // is a full one.
    serverUiVersion < 0 -> if (hasCurrentSkins) null else 0
    // Example: local 5 and server 7 with a current skin fetch from 5; without one they fetch from
    // 0; local 7 and server 7 give null.
    localUiVersion < serverUiVersion -> if (hasCurrentSkins) localUiVersion else 0
    else -> null
}
