package com.melvirio.facialanalysis.ui.screens.education

/** Maps an index of the guide grid to the span of the item at that index. */
internal class GuideItemSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, idx: Int): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // The span is chosen from the item itself, and the scope is passed on so the span can use
        // the grid's line sizes.
        return span(scope, items[idx])
    }
}
