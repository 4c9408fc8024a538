/*
 * Holds the immutable state of the profile edit screen: loading and saving flags, the edited
 * values, preset avatars, which sheet is open, and the originally loaded values. isModified
 * compares edited against original values, and an avatar change counts only once a preset id is
 * selected.
 */
package com.yy.myuko.shared.presentation.screen.profileedit

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.profile.model.PresetAvatar

@Stable
data class ProfileEditState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val isSaving: Boolean = false,

    // 编辑中的值
    val nickname: String = "",
    val sex: Int = 0,
    val birthday: String = "",
    val avatarUrl: String = "",
    val selectedAvatarId: String = "",

    // 预设头像列表
    val presetAvatars: List<PresetAvatar> = emptyList(),
    val isAvatarsLoading: Boolean = false,

    // 面板状态
    val showAvatarSheet: Boolean = false,
    val showNicknameSheet: Boolean = false,
    val showGenderSheet: Boolean = false,
    val showBirthdaySheet: Boolean = false,

    // 原始值（用于检测修改）
    val originalNickname: String = "",
    val originalSex: Int = 0,
    val originalBirthday: String = "",
    val originalAvatarUrl: String = ""
) {

    // 检测是否有修改
    val isModified: Boolean
        get() = nickname != originalNickname ||
                sex != originalSex ||
                birthday != originalBirthday ||
                (selectedAvatarId.isNotEmpty() && avatarUrl != originalAvatarUrl)

    // 生日展示
    val birthdayDisplay: String
        get() = when {
            // A blank birthday shows the placeholder; otherwise an ISO date such as 1990-05-07
            // displays as 1990年05月07日.
            birthday.isBlank() -> "未设置"
            else -> formatBirthdayDisplay(birthday)
        }

    // 性别展示
    val genderDisplay: String
        get() = when (sex) {
            // Codes 1 and 2 get gender labels; 0 or any other code shows the private label, as
            // genderTextToInt maps back.
            1 -> "男"
            2 -> "女"
            else -> "保密"
        }
}
