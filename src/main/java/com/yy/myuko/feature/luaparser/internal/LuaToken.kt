/*
 * One token, made of its token type, its text and its source location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaToken(val type: LuaTokenType, val text: String, val location: LuaLocation)
