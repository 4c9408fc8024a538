package com.yy.myuko.shared.presentation.screen.search

/** 搜索页组件的命名空间(`SearchScreenWidgets.SearchBar`、`SearchScreenWidgets.SearchHistory`)。 */
object SearchScreenWidgets
