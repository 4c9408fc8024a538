/*
 * Makes random nonces for NonceSource from one SecureRandom shared by all instances.
 */
package com.yy.myuko.feature.riskcollector.binding;

import com.yy.myuko.feature.riskcollector.NonceSource;

import java.security.SecureRandom;

import kotlin.text.StringsKt;

public final class DefaultNonceSource implements NonceSource {
    private static final SecureRandom RANDOM = new SecureRandom();

    public String next() {
        // Each random long is printed as unsigned lowercase hex and zero-padded to 16 digits, so
        // the result is always 32 characters; e.g. 0xab becomes 00000000000000ab.
        return StringsKt.padStart(Long.toUnsignedString(RANDOM.nextLong(), 16), 16, '0')
        + StringsKt.padStart(Long.toUnsignedString(RANDOM.nextLong(), 16), 16, '0');
    }
}
