/*
 * Draws one row of the recent-projects list as a rounded, bordered card that shows a glyph and the
 * project's display name. Tapping the card opens that project by calling
 * openRecentAndSkipIntroAnimation with onOpenRecent, the project and the shared introAnimatedIn
 * state.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.WelcomeScreenItem(
    recent: List<ProjectRef>,
    index: Int,
    onOpenRecent: (ProjectRef) -> Unit,
    introAnimatedIn: MutableState<Boolean>,
) {
    // index must lie within recent, and the row shows recent[index].
    val ref = recent[index]
    // Keying remember on the callback and the project keeps the same lambda across recompositions
    // until either of them changes.
    val openRef = remember(onOpenRecent, ref) {
        { openRecentAndSkipIntroAnimation(onOpenRecent, ref, introAnimatedIn) }
    }
    // Clip comes before background and clickable so the fill and the ripple stay inside the
    // rounded corners. Padding comes after clickable so the whole card, padding included, responds
    // to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(
                0.5.dp,
                MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = openRef)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "▦",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
        )
        Spacer(Modifier.width(12.dp))
        // The name loses its .ledproject suffix, and a long name is cut to one line with an
        // ellipsis.
        Text(
            text = ref.displayName.removeSuffix(".ledproject"),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
