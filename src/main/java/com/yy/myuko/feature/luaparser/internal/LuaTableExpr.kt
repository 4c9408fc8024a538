/*
 * Expression node for a table literal, holding its field expressions and source location.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaTableExpr(val fields: List<LuaFieldExpr>, override val location: LuaLocation) : LuaExpr
