package com.yy.myuko.shared.domain.link.di

/** 宿主应用包名。 */
data class AppPackageName(val value: String)
