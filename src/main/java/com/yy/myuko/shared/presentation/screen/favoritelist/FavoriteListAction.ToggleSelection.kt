package com.yy.myuko.shared.presentation.screen.favoritelist

data class `FavoriteListAction$ToggleSelection`(val videoId: String) {
    /**
     * Prints "ToggleSelection(videoId=abc)"; equal videoIds give equal actions.
     */
    override fun toString(): String = "ToggleSelection(videoId=$videoId)"
}
