/*
 * Checks that characters a URI rejects in the path are percent-encoded while a bracketed IPv6 host
 * stays intact, and that input still unparseable after escaping gives null.
 */
package com.yy.myuko.core.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LenientUriTest {
    @Test
    fun escapesIllegalCharsInPathButKeepsAuthorityBrackets() {
        // The percent before zz starts no valid escape, so it is itself encoded as %25; the
        // brackets after the path are encoded, but those around the host are not.
        assertEquals("http://[::1]:8080/a%20b%5Bc%5D%25zz", escapeIllegalUriChars("http://[::1]:8080/a b[c]%zz"))
        assertEquals("/path/%7Bx%7D", lenientUriOrNull("/path/{x}")?.rawPath)
    }

    @Test
    fun unparseableAfterEscapingIsNull() {
        assertNull(lenientUriOrNull("ht tp://host/"))
    }
}
