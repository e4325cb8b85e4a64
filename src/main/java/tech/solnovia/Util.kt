/*
 * Random UUID strings for ids, and the wall clock.
 */
package tech.solnovia

import java.util.UUID

fun uuid(): String = UUID.randomUUID().toString()

/** Wall-clock time in milliseconds. */
val currentTimestamp: Long
    get() = System.currentTimeMillis()
