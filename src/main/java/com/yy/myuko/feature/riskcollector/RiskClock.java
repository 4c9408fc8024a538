/*
 * Interface with one method returning the current time as a long millisecond count.
 */
package com.yy.myuko.feature.riskcollector;

public interface RiskClock {
    long nowMillis();
}
