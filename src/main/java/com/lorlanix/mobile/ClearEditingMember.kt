/*
 * Clears the member being edited by setting the shared editing id to null.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun clearEditingMember(
    editingMemberId: MutableState<UUID?>,
) {
    editingMemberId.value = null
}
