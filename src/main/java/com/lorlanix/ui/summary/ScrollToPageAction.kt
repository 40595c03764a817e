package com.lorlanix.ui.summary

import androidx.compose.foundation.pager.PagerState

/** Coroutine body animating [pagerState] to [page]. */
internal class ScrollToPageAction(
    private val pagerState: PagerState,
    private val page: Int,
) {
    /**
     * Suspends until the animation settles; if another scroll or a drag interrupts it, the call is
     * cancelled.
     */
    suspend operator fun invoke() = pagerState.animateScrollToPage(page)
}
