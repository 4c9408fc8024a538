package com.yy.myuko.feature.scriptpopup.h5

sealed interface AppPageParamType {

    /**
     * Singleton; equals accepts any Id and hashCode is a fixed constant, so all Ids compare and
     * hash alike.
     */
    data object Id : AppPageParamType {
        private const val code = "id"
    }

    /**
     * Example: min 1 and max 5 give 1 * 31 + 5 = 36 as hashCode.
     */
    data class IntIn(val min: Int, val max: Int) : AppPageParamType {
        private val code: String = "int"
    }
}
