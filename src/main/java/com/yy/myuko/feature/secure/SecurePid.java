/*
 * Holds, in a volatile static field, a supplier that reads the Android process id each time it is
 * invoked.
 */
package com.yy.myuko.feature.secure;

import kotlin.jvm.functions.Function0;

public final class SecurePid {
    public static final SecurePid INSTANCE = new SecurePid();
    private static volatile Function0<Integer> myPid = () -> readMyPid();

    private SecurePid() {
    }

    private static final int readMyPid() {
        return android.os.Process.myPid();
    }

    /**
     * Returns the supplier itself, not a pid; callers must invoke it.
     */
    public final Function0<Integer> getMyPid() {
        return myPid;
    }
}
