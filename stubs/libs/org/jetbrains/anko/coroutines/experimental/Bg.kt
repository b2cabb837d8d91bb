// Stand-in for Anko's bg() (org.jetbrains.anko:anko-coroutines, not served): runs the block off
// the main thread and hands back its Deferred, here through kotlinx.coroutines.
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

fun <T> bg(block: () -> T): Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
