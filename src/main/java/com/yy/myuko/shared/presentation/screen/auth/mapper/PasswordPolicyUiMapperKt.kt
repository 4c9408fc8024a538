/*
 * Builds one Chinese password-rule sentence from a PasswordPolicy: the length range and no-spaces
 * rule always, then a clause per enabled requirement.
 */
@file:JvmName("PasswordPolicyUiMapperKt")

package com.yy.myuko.shared.presentation.screen.auth.mapper

import com.yy.myuko.shared.domain.auth.model.PasswordPolicy

fun PasswordPolicy.toRequirementDescription(): String = buildString {
    append("密码长度 $minLength-$maxLength 个字符，不能包含空格")
    // Clauses keep a fixed order of letter, number, special; disabled flags add nothing.
    if (requireLetter) append("，须包含字母")
    if (requireNumber) append("，须包含数字")
    if (requireSpecial) append("，须包含特殊字符")
}
