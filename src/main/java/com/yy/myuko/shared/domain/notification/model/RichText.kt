/*
 * Rich text held as an ordered list of segments.
 */
package com.yy.myuko.shared.domain.notification.model

data class RichText(val segments: List<RichTextSegment>)
