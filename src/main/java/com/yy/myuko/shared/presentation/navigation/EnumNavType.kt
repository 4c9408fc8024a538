package com.yy.myuko.shared.presentation.navigation

import androidx.navigation.NavType
import androidx.savedstate.SavedState
import androidx.savedstate.read
import androidx.savedstate.write
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** A route argument of enum type, carried by its name: the navigation library's JVM build has no NavType for enums. */
internal inline fun <reified E : Enum<E>> enumNavType(): Pair<KType, NavType<E>> = typeOf<E>() to object : NavType<E>(isNullableAllowed = false) {
    override fun put(bundle: SavedState, key: String, value: E) = bundle.write { putString(key, value.name) }
    override fun get(bundle: SavedState, key: String): E? = bundle.read { if (contains(key)) enumValueOf<E>(getString(key)) else null }
    override fun parseValue(value: String): E = enumValueOf(value)
}
