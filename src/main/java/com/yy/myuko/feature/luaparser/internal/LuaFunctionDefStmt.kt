/*
 * Describes a function definition statement: the LValue it binds, parameter names, body, and local
 * and varargs flags; isMethod is private to this class.
 */
package com.yy.myuko.feature.luaparser.internal

import com.yy.myuko.feature.luaparser.LuaLocation

internal data class LuaFunctionDefStmt(
    val target: LuaLValue,
    val params: List<String>,
    val body: List<LuaStmt>,
    val isLocal: Boolean,
    private val isMethod: Boolean,
    val hasVarargs: Boolean,
    override val location: LuaLocation,
) : LuaStmt
