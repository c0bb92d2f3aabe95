/*
 * Builds a key lambda that passes the index and its item to keyFn.
 */
package com.melvirio.facialanalysis.ui.screens.scan

fun <T : Any> List<T>.itemsIndexedKey(keyFn: (Int, T) -> Any) = { i: Int -> keyFn(i, this[i]) }
