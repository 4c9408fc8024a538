package com.yy.myuko.shared.presentation.screen.favoritelist

data class `FavoriteListAction$LoadMore`(val fromPageIndex: Int) {
    /**
     * Prints "LoadMore(fromPageIndex=2)" rather than the class name containing "$".
     */
    override fun toString(): String = "LoadMore(fromPageIndex=$fromPageIndex)"
}
