/*
 * Builds a content-type lambda that reads the item at the index and always returns null.
 */
package com.melvirio.facialanalysis.ui.screens.scan

fun <T> List<T>.itemsIndexedContentType() = { i: Int -> this[i]; null as Any? }
