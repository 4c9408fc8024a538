/*
 * Assignment target that names a plain variable, with its source location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaVarLValue(val name: String, override val location: LuaLocation) : LuaLValue
