package com.lorlanix.models

/** This wall's derived tile-split topology, cached and recomputed only when the
 *  tile layout changes. */
val ScreenWall.splitLayout: SplitLayout get() = SplitLayout.of(this)
