package com.yy.myuko.shared.presentation.screen.splash;

/**
 * The page index has no getter and is not range-checked. It is seen only through equality and
 * toString.
 */
@androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
public final class SplashAction$ChangePage {
    private final int pageIndex;

    public SplashAction$ChangePage(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (this ==other) {
            return true;
        }
        if (!(other instanceof SplashAction$ChangePage)) {
            return false;
        }
        SplashAction$ChangePage splashAction$ChangePage = (SplashAction$ChangePage) other;
        if (this.pageIndex != splashAction$ChangePage.pageIndex) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so page 3 hashes to 3.
        return Integer.hashCode(this.pageIndex);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("ChangePage(pageIndex=");
        stringBuilder.append(this.pageIndex);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
