/*
 * Returns a no-argument handler that passes the item's key to cb.
 */
package com.melvirio.facialanalysis.ui.screens.scan

fun metricSelectedAction(cb: (String) -> Unit, item: MetricInfo) = { cb(item.key) }
