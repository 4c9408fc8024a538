/*
 * Calls the profile endpoints through SemanticInvoker, passing the session authority on each call
 * and decoding each answer with the serializer given. Requests without parameters send the literal
 * "{}".
 */
package com.yy.myuko.shared.data.profile.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.api.UserInfoApiData
import com.yy.myuko.shared.domain.profile.model.UpdateProfileInput
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every field has a default, so an item that lacks a key still decodes, with an empty string in
 * its place.
 */
@Serializable
data class PresetAvatarApiItem(val id: String = "", val url: String = "", val name: String = "")

@Serializable
data class PresetAvatarPageApiData(
    val list: List<PresetAvatarApiItem> = emptyList(),
    val total: Long = 0,
    val pages: Int = 0,
)

/** 用户资料 API（需登录）。 */
class ProfileApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: RdicSessionAuthority? = null,
) {
    suspend fun getUserInfo(): Either<DomainError, UserInfoApiData> =
        semanticInvoker.invokeSemantic("user.info", "{}", UserInfoApiData.serializer(), authSessionManager)

    /** 只发出要改的字段；应答为改后的资料。 */
    suspend fun updateProfile(input: UpdateProfileInput): Either<DomainError, UserInfoApiData> =
        semanticInvoker.invokeSemantic(
            "user.updateProfile",
            buildJsonObject {
                // Each null field of the input is left out. For example, an input with only name
                // set sends just {"nickname": ...}, and an input with every field null sends {}.
                input.name?.let { put("nickname", it) }
                input.avatarId?.let { put("avatarId", it) }
                input.avatar?.let { put("avatar", it) }
                input.sex?.let { put("sex", it) }
                input.birthday?.let { put("birthday", it) }
            }.toString(),
            UserInfoApiData.serializer(),
            authSessionManager,
        )

    /**
     * Returns the whole decoded page; ProfileRepositoryImpl maps it to domain avatars and page
     * info.
     */
    suspend fun getPresetAvatars(): Either<DomainError, PresetAvatarPageApiData> =
        semanticInvoker.invokeSemantic("user.presetAvatars", "{}", PresetAvatarPageApiData.serializer(), authSessionManager)
}
