/*
 * Declares the profile-edit screen's actions and one-shot effects, plus serializable forms of the
 * profile card and of preset avatars, with conversions between PresetAvatar and its cached form.
 */
package com.yy.myuko.shared.presentation.screen.profileedit

import com.yy.myuko.shared.domain.profile.model.PresetAvatar
import kotlinx.serialization.Serializable

/** 资料编辑页的用户操作。 */
sealed interface ProfileEditAction {
    data class NicknameChanged(val nickname: String) : ProfileEditAction
    data class GenderChanged(val sex: Int) : ProfileEditAction
    data class BirthdayChanged(val birthday: String) : ProfileEditAction
    data class AvatarSelected(val avatarId: String, val avatarUrl: String) : ProfileEditAction
    /**
     * Each sheet has a Show and a Hide action, one pair each for avatar, nickname, gender and
     * birthday.
     */
    data object ShowAvatarSheet : ProfileEditAction
    data object HideAvatarSheet : ProfileEditAction
    data object ShowNicknameSheet : ProfileEditAction
    data object HideNicknameSheet : ProfileEditAction
    data object ShowGenderSheet : ProfileEditAction
    data object HideGenderSheet : ProfileEditAction
    data object ShowBirthdaySheet : ProfileEditAction
    data object HideBirthdaySheet : ProfileEditAction
    data object Retry : ProfileEditAction
    data object AppForeground : ProfileEditAction
    data object Save : ProfileEditAction
}

/** 资料编辑页的一次性效果：保存成功后离开页面，或一条提示。 */
sealed interface ProfileEditEffect {
    data object SaveSuccess : ProfileEditEffect
    data class ShowMessage(val message: String) : ProfileEditEffect
}

/** 资料卡片（落盘形态）：昵称、头像、性别与生日。 */
@Serializable
data class ProfileEditSnapshot(
    val name: String = "",
    val avatar: String = "",
    val sex: Int = 0,
    val birthday: String = "",
)

/** 预设头像卡片中的一项（落盘形态）。 */
@Serializable
data class CachedPresetAvatar(
    val id: String = "",
    val url: String = "",
    val name: String = "",
)

internal fun PresetAvatar.toCached(): CachedPresetAvatar = CachedPresetAvatar(id, url, name)

internal fun CachedPresetAvatar.toDomain(): PresetAvatar = PresetAvatar(id, url, name)
