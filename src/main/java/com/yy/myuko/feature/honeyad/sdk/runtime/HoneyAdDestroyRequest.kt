/*
 * Private pair of a Destroying lifecycle state and a shouldStart flag.
 */
package com.yy.myuko.feature.honeyad.sdk.runtime

private data class HoneyAdDestroyRequest(val destroying: HoneyAdLifecycle.Destroying, val shouldStart: Boolean)
