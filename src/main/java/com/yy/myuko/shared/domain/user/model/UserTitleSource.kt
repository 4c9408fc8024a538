package com.yy.myuko.shared.domain.user.model

/** 用户头衔来源。 */
enum class UserTitleSource { Unknown, Member, Custom }
