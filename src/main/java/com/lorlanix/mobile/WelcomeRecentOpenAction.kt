package com.lorlanix.mobile

import androidx.compose.runtime.MutableState

/** [WelcomeRecentOpenAction] — click action of a recent-project row on [WelcomeScreen].
 *  Opens the project only once the intro has finished. */
private class WelcomeRecentOpenAction(
    private val onOpenRecent: (ProjectRef) -> Unit,
    private val ref: ProjectRef,
    private val introDone: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Clicks made while the intro is still running are dropped, not queued, so the row has to
        // be clicked again afterwards.
        if (introDone.value) onOpenRecent(ref)
    }
}
