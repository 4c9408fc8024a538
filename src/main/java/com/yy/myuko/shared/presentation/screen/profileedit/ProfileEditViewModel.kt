/*
 * Drives the profile edit screen: state starts from a cached profile snapshot, and a background
 * refresh through `profileLoader` then corrects it with server data. Handlers registered in `init`
 * turn each UI action into a state change. Editing fields change only the staged values
 * (`nickname`, `sex`, `birthday`, `avatarUrl`), while the `original*` fields hold the last known
 * server values. Saving sends the difference between the two through `profileLoader.mutate` and
 * then moves the originals forward. Both loaders must be declared before `initialState`, because
 * property initializers run top to bottom and `cachedInitialState` peeks into both loaders.
 */
package com.yy.myuko.shared.presentation.screen.profileedit

import arrow.core.Either
import com.russhwolf.settings.Settings
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCacheStore
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.profile.error.ProfileError
import com.yy.myuko.shared.domain.profile.error.toFriendlyMessage
import com.yy.myuko.shared.domain.profile.model.UpdateProfileInput
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.domain.profile.usecase.UpdateProfileUseCase
import com.yy.myuko.shared.presentation.toast.toToastMessage
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 资料编辑 ViewModel。
 *
 * - **加载即缓存**：进编辑页时先用缓存（资料卡片 + [ProfileRepository.cachedProfileOf]）铺满整表单，
 *   后台再用远端校正。
 * - **后台加载卡片**：资料 + 预设头像各自一张 [CacheFirstLoader] 卡片，由
 *   页面进入 / 回到前台 / 手动重试触发检查。
 * - **乐观更新**：保存时只把真正改过的字段发给服务器（其余 null 不改），然后在本地
 *   卡片上 [CacheFirstLoader.mutate]。
 */
class ProfileEditViewModel(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : AbsMviViewModel<ProfileEditState, Any, ProfileEditEffect>(), KoinComponent {

    // Resolved through Koin on first access. A missing definition fails at that point, not when
    // the ViewModel is built.
    private val getUserProfileUseCase: GetUserProfileUseCase by inject()
    private val updateProfileUseCase: UpdateProfileUseCase by inject()
    private val profileRepository: ProfileRepository by inject()

    // Uses `getOrNull`, so this is null when no `AuthRepository` is registered. Then the loader
    // owner key is based on `LoginState.Unknown`, and `cachedSnapshot` falls back to the loader's
    // own card.
    private val authRepository: AuthRepository? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull<AuthRepository>()
    }

    // Null when no `Settings.Factory` is registered, in which case both loaders are built with a
    // null store.
    private val rawCache: RawResponseCache? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull<Settings.Factory>()?.let {
            RawResponseCache(it, "rawCacheProfileEdit")
        }
    }

    /** 跟随登录账号的资料缓存卡片。 */
    private val profileLoader = CacheFirstLoader(
        name = "profileEditSelf",
        ownerKey = CacheFirstLoader.accountOwner {
            // Read each time the loader asks for its owner. The card's owner therefore follows the
            // current login state, not the state at construction.
            authRepository?.loginState?.value ?: LoginState.Unknown
        },
        store = rawCache?.let { cache ->
            RawResponseCacheStore(cache, "profileEditSelf", ProfileEditSnapshot.serializer())
        },
        refreshPolicy = CacheRefreshPolicy.profile,
        nowMillis = nowMillis,
    )

    /** 按设备归属的预设头像卡片。 */
    private val presetLoader = CacheFirstLoader(
        name = "profilePresetAvatars",
        ownerKey = CacheFirstLoader.deviceOwner,
        store = rawCache?.let { cache ->
            RawResponseCacheStore(cache, "profilePresetAvatars", ListSerializer(CachedPresetAvatar.serializer()))
        },
        refreshPolicy = CacheRefreshPolicy.catalog,
        nowMillis = nowMillis,
    )

    // 入页先用已缓存的旧值铺满，再让后台卡片用远端校正。
    override val initialState: ProfileEditState = cachedInitialState()

    // Runs after `initialState` is assigned, so the first background check starts with the cached
    // form already on screen.
    init {
        checkProfile(CacheCheckTrigger.PageEnter)

        val nicknameChanged: suspend (ProfileEditAction.NicknameChanged) -> Unit = { action ->
            updateState { copy(nickname = action.nickname) }
        }
        actionHandlers[ProfileEditAction.NicknameChanged::class] = nicknameChanged

        val genderChanged: suspend (ProfileEditAction.GenderChanged) -> Unit = { action ->
            updateState { copy(sex = action.sex, showGenderSheet = false) }
        }
        actionHandlers[ProfileEditAction.GenderChanged::class] = genderChanged

        val birthdayChanged: suspend (ProfileEditAction.BirthdayChanged) -> Unit = { action ->
            updateState { copy(birthday = action.birthday, showBirthdaySheet = false) }
        }
        actionHandlers[ProfileEditAction.BirthdayChanged::class] = birthdayChanged

        // A non-empty `selectedAvatarId` is the only signal `save` uses to decide whether the
        // avatar is sent and written to the snapshot.
        val avatarSelected: suspend (ProfileEditAction.AvatarSelected) -> Unit = { action ->
            updateState {
                copy(
                    avatarUrl = action.avatarUrl,
                    selectedAvatarId = action.avatarId,
                    showAvatarSheet = false,
                )
            }
        }
        actionHandlers[ProfileEditAction.AvatarSelected::class] = avatarSelected

        // Preset avatars load only on demand. The check is launched in the background, so the
        // sheet opens at once and shows `isAvatarsLoading` if no presets are known yet.
        val showAvatarSheet: suspend (ProfileEditAction.ShowAvatarSheet) -> Unit = {
            checkPresetAvatars(CacheCheckTrigger.PageEnter)
            updateState { copy(showAvatarSheet = true) }
        }
        actionHandlers[ProfileEditAction.ShowAvatarSheet::class] = showAvatarSheet

        val hideAvatarSheet: suspend (ProfileEditAction.HideAvatarSheet) -> Unit = {
            updateState { copy(showAvatarSheet = false) }
        }
        actionHandlers[ProfileEditAction.HideAvatarSheet::class] = hideAvatarSheet

        val showNicknameSheet: suspend (ProfileEditAction.ShowNicknameSheet) -> Unit = {
            updateState { copy(showNicknameSheet = true) }
        }
        actionHandlers[ProfileEditAction.ShowNicknameSheet::class] = showNicknameSheet

        val hideNicknameSheet: suspend (ProfileEditAction.HideNicknameSheet) -> Unit = {
            updateState { copy(showNicknameSheet = false) }
        }
        actionHandlers[ProfileEditAction.HideNicknameSheet::class] = hideNicknameSheet

        val showGenderSheet: suspend (ProfileEditAction.ShowGenderSheet) -> Unit = {
            updateState { copy(showGenderSheet = true) }
        }
        actionHandlers[ProfileEditAction.ShowGenderSheet::class] = showGenderSheet

        val hideGenderSheet: suspend (ProfileEditAction.HideGenderSheet) -> Unit = {
            updateState { copy(showGenderSheet = false) }
        }
        actionHandlers[ProfileEditAction.HideGenderSheet::class] = hideGenderSheet

        val showBirthdaySheet: suspend (ProfileEditAction.ShowBirthdaySheet) -> Unit = {
            updateState { copy(showBirthdaySheet = true) }
        }
        actionHandlers[ProfileEditAction.ShowBirthdaySheet::class] = showBirthdaySheet

        val hideBirthdaySheet: suspend (ProfileEditAction.HideBirthdaySheet) -> Unit = {
            updateState { copy(showBirthdaySheet = false) }
        }
        actionHandlers[ProfileEditAction.HideBirthdaySheet::class] = hideBirthdaySheet

        val retry: suspend (ProfileEditAction.Retry) -> Unit = retry@{
            // 防连点：in-flight 时忽略手动重试
            if (state.value.isLoading) return@retry
            // Setting `isLoading` back to true has side effects. `onProfileFailed` and the
            // fallback branch in `checkProfile` act only while loading. `applyRemoteProfile`
            // treats the form as uncommitted, so unsaved edits are replaced by server values.
            updateState { copy(isLoading = true, error = null) }
            checkProfile(CacheCheckTrigger.Manual)
        }
        actionHandlers[ProfileEditAction.Retry::class] = retry

        val appForeground: suspend (ProfileEditAction.AppForeground) -> Unit = {
            checkProfile(CacheCheckTrigger.Foreground)
            if (state.value.presetAvatars.isNotEmpty()) {
                checkPresetAvatars(CacheCheckTrigger.Foreground)
            }
        }
        actionHandlers[ProfileEditAction.AppForeground::class] = appForeground

        val save: suspend (ProfileEditAction.Save) -> Unit = save@{
            val s = state.value
            // Ignores saves with nothing changed and saves that arrive while one is already
            // running, so double taps cannot send two requests.
            if (s.isModified.not() || s.isSaving) return@save
            updateState { copy(isSaving = true) }

            // 只把真正改过的字段发给服务器。
            val hasSwitchAvatar = s.selectedAvatarId.isNotEmpty()
            // Null fields are left unchanged by the server. Example: with original nickname "A",
            // staged nickname "B" and an unchanged sex, `name` is "B" and `sex` is null. A
            // birthday cleared to blank is also null, so a blank birthday is never sent.
            val input = UpdateProfileInput(
                name = s.nickname.takeIf { it != s.originalNickname },
                avatarId = s.selectedAvatarId.takeIf { it.isNotEmpty() },
                sex = s.sex.takeIf { it != s.originalSex },
                birthday = s.birthday.takeIf { it != s.originalBirthday && it.isNotBlank() },
                avatar = s.avatarUrl.takeIf { hasSwitchAvatar && it.isNotBlank() },
            )
            // This is the value the local card takes. Every field the input leaves null falls back
            // to its original. The avatar comes from the staged URL only when a preset was chosen.
            val next = ProfileEditSnapshot(
                name = input.name ?: s.originalNickname,
                avatar = if (hasSwitchAvatar) s.avatarUrl else s.originalAvatarUrl,
                sex = input.sex ?: s.originalSex,
                birthday = input.birthday ?: s.originalBirthday,
            )
            when (
                val result = profileLoader.mutate(
                    localTransform = { next },
                    request = { updateProfileUseCase(input) },
                    onReqTimeoutError = { ProfileError.NetworkFailed("请求超时") },
                )
            ) {
                is Either.Right -> {
                    // The effect is posted before the state update, so observers may see success
                    // while `isSaving` is still true for a moment.
                    poseEffect(ProfileEditEffect.SaveSuccess)
                    // Moving the originals to `next` makes staged and original values match again.
                    // Clearing `selectedAvatarId` keeps the next save from resending the avatar.
                    updateState {
                        copy(
                            isSaving = false,
                            selectedAvatarId = "",
                            originalNickname = next.name,
                            originalSex = next.sex,
                            originalBirthday = next.birthday,
                            originalAvatarUrl = next.avatar,
                        )
                    }
                    // Reconciles with the server after the save. Loading is already done here, so
                    // any edits made during the request are kept by `applyRemoteProfile`.
                    checkProfile(CacheCheckTrigger.Manual)
                }
                is Either.Left -> {
                    // Staged edits and originals are left as they are, so the form stays modified
                    // and the user can save again.
                    poseEffect(ProfileEditEffect.ShowMessage(result.value.toToastMessage("ProfileEdit.save")))
                    updateState { copy(isSaving = false) }
                }
            }
        }
        actionHandlers[ProfileEditAction.Save::class] = save
    }

    // Both loaders are released before the base class is cleared.
    override fun onCleared() {
        profileLoader.release()
        presetLoader.release()
        super.onCleared()
    }

    // Merges a server snapshot into the form. Once the form is committed (loaded, no error), a
    // field the user changed keeps its staged value. Otherwise the staged value is replaced.
    // Example: original "A", staged "B", remote "C" gives a nickname of "B" and an original of
    // "C". While still loading, it gives "C". The originals always take the remote values.
    private fun applyRemoteProfile(remote: ProfileEditSnapshot) {
        updateState {
            // 已加载完且无错误时，保留用户改过但尚未保存的字段
            val committed = !isLoading && error == null
            fun <T> field(staged: T, original: T, remoteValue: T) =
                if (committed && staged != original) staged else remoteValue
            copy(
                error = null,
                isLoading = false,
                nickname = field(nickname, originalNickname, remote.name),
                sex = field(sex, originalSex, remote.sex),
                birthday = field(birthday, originalBirthday, remote.birthday),
                avatarUrl = if (committed && selectedAvatarId.isNotEmpty()) avatarUrl else remote.avatar,
                originalNickname = remote.name,
                originalSex = remote.sex,
                originalBirthday = remote.birthday,
                originalAvatarUrl = remote.avatar,
            )
        }
    }

    // Staged and original values start out equal, so a form built from cache is never modified.
    // With no snapshot, only the cached presets are carried into the default state.
    private fun cachedInitialState(): ProfileEditState {
        val presets = presetLoader.peek()?.map { it.toDomain() }.orEmpty()
        val snap = cachedSnapshot() ?: return ProfileEditState(presetAvatars = presets)
        return ProfileEditState(
            isLoading = false,
            nickname = snap.name,
            sex = snap.sex,
            birthday = snap.birthday,
            avatarUrl = snap.avatar,
            presetAvatars = presets,
            originalNickname = snap.name,
            originalSex = snap.sex,
            originalBirthday = snap.birthday,
            originalAvatarUrl = snap.avatar,
        )
    }

    // Name and avatar come from the repository's per-user cache whenever the user is logged in and
    // cached. Sex and birthday come from there only when it stores details or the loader has no
    // card of its own. Otherwise the loader's card supplies them, and the birthday falls back to
    // the repository value when the card's is null.
    private fun cachedSnapshot(): ProfileEditSnapshot? {
        val self = profileLoader.peek()
        val userId = (authRepository?.loginState?.value as? LoginState.LoggedIn)?.userId
            ?: return self
        // Exceptions from the repository are swallowed, and the loader's own card is returned
        // instead.
        val cached = runCatching { profileRepository.cachedProfileOf(userId) }.getOrNull() ?: return self
        val hasStoredDetails = runCatching { profileRepository.cachedProfileHasDetails(userId) }.getOrDefault(false)
        return ProfileEditSnapshot(
            name = cached.name,
            avatar = cached.avatar,
            sex = if (hasStoredDetails || self == null) cached.sex else self.sex,
            birthday = if (hasStoredDetails || self == null) cached.birthday else self.birthday ?: cached.birthday,
        )
    }

    // The spinner is shown only when no presets are displayed, so a background refresh never hides
    // an existing list.
    private fun checkPresetAvatars(trigger: CacheCheckTrigger) {
        backgroundScope.launch {
            if (state.value.presetAvatars.isEmpty()) {
                updateState { copy(isAvatarsLoading = true) }
            }
            when (
                val event = presetLoader.refresh(
                    trigger = trigger,
                    fetch = {
                        profileRepository.getPresetAvatarPage().map { page -> page.list.map { it.toCached() } }
                    },
                )
            ) {
                is CacheFirstEvent.Updated ->
                    updateState {
                        copy(
                            presetAvatars = event.value.map { card -> card.toDomain() },
                            isAvatarsLoading = false,
                        )
                    }
                is CacheFirstEvent.Failed -> {
                    // The toast appears only when the sheet has nothing to show. A failed refresh
                    // over existing presets stays silent. Errors that are not `ProfileError`
                    // produce no message.
                    if (state.value.presetAvatars.isEmpty()) {
                        (event.error as? ProfileError)?.let { error ->
                            poseEffect(ProfileEditEffect.ShowMessage(error.toToastMessage("ProfileEdit.avatars")))
                        }
                    }
                    // The check avoids emitting a new state when the spinner is already off.
                    if (state.value.isAvatarsLoading) {
                        updateState { copy(isAvatarsLoading = false) }
                    }
                }
                else ->
                    // 其它事件：仍在 loading 时直接读缓存收口。
                    if (state.value.isAvatarsLoading) {
                        // A null peek keeps the current list.
                        val cachedPresets = presetLoader.peek()?.map { it.toDomain() }
                        updateState {
                            copy(
                                presetAvatars = cachedPresets ?: presetAvatars,
                                isAvatarsLoading = false,
                            )
                        }
                    }
            }
        }
    }

    // Each call launches a separate coroutine. Overlapping triggers can therefore run more than
    // one refresh, each applying its own event.
    private fun checkProfile(trigger: CacheCheckTrigger) {
        backgroundScope.launch {
            when (
                val event = profileLoader.refresh(
                    trigger = trigger,
                    fetch = {
                        getUserProfileUseCase().map { p ->
                            ProfileEditSnapshot(
                                name = p.name,
                                avatar = p.avatar,
                                sex = p.sex,
                                birthday = p.birthday,
                            )
                        }
                    },
                )
            ) {
                is CacheFirstEvent.Updated -> applyRemoteProfile(event.value)
                is CacheFirstEvent.Failed ->
                    onProfileFailed(event.error as? ProfileError, event.cached)
                // 其它事件：仍在 loading 时直接读缓存收口。
                else ->
                    if (state.value.isLoading) {
                        // With no cached snapshot, loading simply ends with no error and the form
                        // stays empty.
                        cachedSnapshot()?.let(::applyRemoteProfile)
                            ?: updateState { copy(isLoading = false) }
                    }
            }
        }
    }

    // Prefers the snapshot carried by the failure event, then the combined cache. An error text is
    // shown only when neither exists.
    private fun onProfileFailed(error: ProfileError?, cached: ProfileEditSnapshot?) {
        // loading 已经收口时不再写错误，避免覆盖已有数据。
        if (state.value.isLoading.not()) return
        val snapshot = cached ?: cachedSnapshot()
        if (snapshot != null) {
            applyRemoteProfile(snapshot)
        } else {
            // A missing or non-`ProfileError` error gives an empty message to
            // `offlineAwareErrorText`.
            val message = error?.toFriendlyMessage().orEmpty()
            updateState {
                copy(
                    isLoading = false,
                    error = offlineAwareErrorText(message),
                )
            }
        }
    }

    private companion object
}
