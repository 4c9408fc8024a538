/*
 * Holds a plan id and a relative path inside a storage area; topLevelName gives the path's first
 * segment.
 */
package com.yy.myuko.core.io

class NeverClearEntry(
 private val planId: String,
 val area: StorageArea,
 private val path: String,
 private val what: String,
) {
 val topLevelName: String
  get() = path.substringBefore('/')

 override fun toString(): String = "$planId $area/$path"
}
