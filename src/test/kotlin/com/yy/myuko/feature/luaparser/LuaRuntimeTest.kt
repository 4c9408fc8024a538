/*
 * Runs Lua source through LuaRuntime.execute and compares the Lua values it returns. The cases
 * cover closures, tables, the string and table libraries, operator precedence, method calls and
 * natives added with register. They also cover pcall, parse errors reported with line and column,
 * and the step and recursion limits set in LuaRuntimeConfig. Several returned values come back as
 * one LuaMultiValue, while a single one comes back bare.
 */
package com.yy.myuko.feature.luaparser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LuaRuntimeTest {
    @Test
    fun runsScriptWithClosuresTablesAndStdlib() {
        val result = LuaRuntime().execute(
            """
            local function counter()
              local n = 0
              return function(step) n = n + (step or 1); return n end
            end
            local c = counter()
            c(); c(5)
            local list = {}
            for i = 1, 3 do table.insert(list, { quality = tostring(i * 360) .. "p" }) end
            local names = {}
            for _, item in ipairs(list) do names[#names + 1] = item.quality end
            local host = string.match("https://a.example/v/1.m3u8?t=7", "^https?://([^/]+)")
            return table.concat(names, ","), c(0), host, 2 ^ 10 // 1, 7 // 2, -7 % 3
            """.trimIndent(),
        )
        // The counter adds 1, then 5, then 0, giving 6. 2 ^ 10 is the float 1024.0 and // 1 keeps
        // it a float, while 7 // 2 is the integer 3. -7 % 3 is 2 because the result takes the
        // divisor's sign.
        assertEquals(
            LuaMultiValue(listOf(LuaString("360p,720p,1080p"), LuaInteger(6), LuaString("a.example"), LuaNumber(1024.0), LuaInteger(3), LuaInteger(2))),
            result,
        )
    }

    @Test
    fun operatorPrecedenceAndMethodCalls() {
        val runtime = LuaRuntime()
        // ^ is right-associative, so 2 ^ 3 ^ 2 is 2 ^ 9 = 512; the ~= is false and not makes it
        // true, and 1 + 2 * 3 is 7.
        assertEquals(LuaBoolean(true), runtime.execute("return 1 + 2 * 3 == 7 and not (2 ^ 3 ^ 2 ~= 512)"))
        // s:join passes s as self, so self.sep supplies the dash between the two arguments.
        assertEquals(LuaString("a-b"), runtime.execute("local s = { sep = '-' } function s:join(x, y) return x .. self.sep .. y end return s:join('a', 'b')"))
        // A parenthesized string literal reaches the string library through method-call syntax.
        assertEquals(LuaString("HI"), runtime.execute("return ('hi'):upper()"))
    }

    @Test
    fun registeredNativeFunctionsAndPcallErrors() {
        // The dotted name becomes callable from scripts as a field of utils.
        val runtime = LuaRuntime().register("utils.twice") { args -> LuaInteger((args[0] as LuaInteger).value * 2) }
        assertEquals(LuaInteger(42), runtime.execute("return utils.twice(21)"))
        val caught = runtime.execute("return pcall(function() error('boom') end)") as LuaMultiValue
        // pcall returns false and the error value; 'boom' comes back as given, with no position
        // prefix.
        assertEquals(listOf(LuaBoolean(false), LuaString("boom")), caught.values)
    }

    @Test
    fun syntaxErrorsReportThePlace() {
        val error = assertThrows(LuaParseException::class.java) { LuaRuntime().execute("local x = \nreturn )") }
        assertTrue(error.message, error.message.contains("2:1"))
        // load reports a syntax error by returning nil first instead of throwing.
        val loaded = LuaRuntime().execute("return load('x = = 1')") as LuaMultiValue
        assertEquals(LuaNil, loaded.values[0])
    }

    @Test
    fun stepLimitStopsEndlessLoops() {
        assertThrows(LuaRuntimeException::class.java) {
            // The endless loop exceeds the 10,000-step budget and raises LuaRuntimeException.
            LuaRuntime(LuaRuntimeConfig(maxSteps = 10_000)).execute("while true do end")
        }
    }

    @Test
    fun repeatUntilConditionSeesBodyLocals() {
        // done is local to the body yet visible to until. n goes 0 to 1 and 1 to 2 with done
        // false, then done is true on the third pass and n ends at 3.
        assertEquals(LuaInteger(3), LuaRuntime().execute("local n = 0 repeat local done = n >= 2; n = n + 1 until done return n"))
    }

    @Test
    fun closuresInForLoopsKeepTheirOwnLoopValue() {
        // Each iteration binds its own i, so fs[1] returns 1 and fs[3] returns 3, for a sum of 4.
        assertEquals(LuaInteger(4), LuaRuntime().execute("local fs = {} for i = 1, 3 do fs[i] = function() return i end end return fs[1]() + fs[3]()"))
    }

    @Test
    fun recursionLimitIsRestoredAfterAnOverflow() {
        val runtime = LuaRuntime(LuaRuntimeConfig(maxRecursionDepth = 5))
        // Overflowing depth 5 five times on the same runtime checks that the depth count is reset
        // after each failure rather than accumulating.
        repeat(5) {
            assertThrows(LuaRuntimeException::class.java) { runtime.execute("local function f() f() end f()") }
        }
        // A plain call still succeeds afterwards, which shows the depth was restored.
        assertEquals(LuaInteger(1), runtime.execute("local function one() return 1 end return one()"))
    }

    @Test
    fun sortWithALessThanComparatorTakesEqualElements() {
        // (i * 7919) % 5 fills 200 slots with values 0 to 4, so many are equal. The comparator
        // answers false for equal pairs, and sorting must still finish correctly.
        val sorted = LuaRuntime().execute(
            "local t = {} for i = 1, 200 do t[i] = (i * 7919) % 5 end table.sort(t, function(a, b) return a < b end) return t[1] .. ',' .. t[200]",
        )
        // The smallest value comes first and the largest comes last.
        assertEquals(LuaString("0,4"), sorted)
    }

    @Test
    fun dashAfterAQuantifierIsALiteralDash() {
        // In '%d+-%d+' the dash follows a + quantifier, so it is matched as a literal dash.
        assertEquals(LuaString("10-20"), LuaRuntime().execute("return string.match('a 10-20', '%d+-%d+')"))
    }
}
