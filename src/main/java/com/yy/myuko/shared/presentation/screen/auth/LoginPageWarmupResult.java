/*
 * Immutable value object that carries the outcome counts of a login page warmup: an icon count, a
 * text field model flag, and four class counters (loaded, tried, failed, signature). Its equals,
 * hashCode and toString all compare or print the same six fields, so two results with matching
 * numbers count as equal.
 */
package com.yy.myuko.shared.presentation.screen.auth;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class LoginPageWarmupResult {

    private final int classesFailed;
    private final int classesLoaded;
    private final int classesSignature;
    private final int classesTried;
    private final int icons;
    private final boolean textFieldModel;

    /**
     * All five int arguments share a type, so swapping any two still compiles and silently
     * mislabels the counts. Callers must follow this parameter order, which differs from the field
     * declaration order above.
     */
    public LoginPageWarmupResult(int icons, boolean textFieldModel, int classesLoaded, int classesTried, int classesFailed, int classesSignature) {
        this.icons = icons;
        this.textFieldModel = textFieldModel;
        this.classesLoaded = classesLoaded;
        this.classesTried = classesTried;
        this.classesFailed = classesFailed;
        this.classesSignature = classesSignature;
    }

    public final int getClassesFailed() {
        return this.classesFailed;
    }

    public final int getClassesLoaded() {
        return this.classesLoaded;
    }

    public final int getClassesSignature() {
        return this.classesSignature;
    }

    public final int getClassesTried() {
        return this.classesTried;
    }

    public final int getIcons() {
        return this.icons;
    }

    public final boolean getTextFieldModel() {
        return this.textFieldModel;
    }

    /**
     * Compares fields one at a time and returns false at the first mismatch. No field is weighted
     * or ignored.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoginPageWarmupResult)) {
            return false;
        }
        LoginPageWarmupResult result = (LoginPageWarmupResult) obj;
        if (this.icons != result.icons) {
            return false;
        }
        if (this.textFieldModel != result.textFieldModel) {
            return false;
        }
        if (this.classesLoaded != result.classesLoaded) {
            return false;
        }
        if (this.classesTried != result.classesTried) {
            return false;
        }
        if (this.classesFailed != result.classesFailed) {
            return false;
        }
        return this.classesSignature == result.classesSignature;
    }

    /**
     * Folds the fields in constructor order with multiplier 31, and int overflow simply wraps. For
     * example, icons=1, textFieldModel=false and all counters 0 give (1*31+1237)*31^4 =
     * 1171024628.
     */
    public int hashCode() {
        int iconsHash = Integer.hashCode(this.icons);
        int textFieldModelHash = Boolean.hashCode(this.textFieldModel);
        return (((((((((iconsHash * 31) + textFieldModelHash) * 31) + Integer.hashCode(this.classesLoaded)) * 31) + Integer.hashCode(this.classesTried)) * 31) + Integer.hashCode(this.classesFailed)) * 31) + Integer.hashCode(this.classesSignature);
    }

    /**
     * Prints fields in constructor order, matching hashCode, rather than declaration order.
     */
    public String toString() {
        return "LoginPageWarmupResult(icons=" + this.icons + ", textFieldModel=" + this.textFieldModel + ", classesLoaded=" + this.classesLoaded + ", classesTried=" + this.classesTried + ", classesFailed=" + this.classesFailed + ", classesSignature=" + this.classesSignature + ')';
    }
}
