package com.yy.myuko.business.skins.ui

/** Which of a skin's loading animations a loading view shows. */
enum class SkinsLoadingType {
    Page,
    Search,
    Refresh,
}
