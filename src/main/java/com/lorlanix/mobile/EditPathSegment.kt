package com.lorlanix.mobile

/** Breadcrumb entry in the header. [onClick] is null when the segment is not clickable. */
data class EditPathSegment(val label: String, val onClick: (() -> Unit)?)
