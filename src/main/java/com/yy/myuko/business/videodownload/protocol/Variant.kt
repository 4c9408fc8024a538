/*
 * One variant stream with its URL, bandwidth and optional resolution.
 */
package com.yy.myuko.business.videodownload.protocol

data class Variant(val url: String, val bandwidth: Long, val resolution: String?)
