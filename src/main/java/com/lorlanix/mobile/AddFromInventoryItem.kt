/*
 * Renders one row of a lazy list where the user picks items from an inventory and sets a quantity
 * for each. The shared picks map holds the selection: an item is picked exactly when it has a key
 * there. Tapping the row or the checkbox adds an item at 1 or removes it. The minus and plus
 * buttons change the count.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ClientInventory

@Composable
internal fun LazyItemScope.AddFromInventoryItem(
    items: List<String>,
    index: Int,
    inventory: ClientInventory,
    picks: SnapshotStateMap<String, Int>,
) {
    val item = items[index]
    val metadata = inventory.items[item]
    // Null means not picked. Reading the snapshot map here makes the row recompose when its entry
    // changes, so the click lambdas always see the current count.
    val qty = picks[item]
    Row(modifier = Modifier.fillMaxWidth().clickable {
        // For example, an unpicked item becomes 1, and a picked item at 5 is removed, losing its
        // count.
        if (qty == null) picks[item] = 1 else picks.remove(item)
    }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = qty != null, onCheckedChange = { if (it) picks[item] = 1 else picks.remove(item) })
        Column(Modifier.weight(1f)) {
            Text(item, style = MaterialTheme.typography.bodyMedium)
            // Metadata is null for names that are not keys in the inventory.
            Text(
                metadata?.let { "${it.inStock} in stock · ${it.category}" } ?: "custom item",
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary
            )
        }
        if (qty != null) {
            // Going down from 1 removes the entry instead of storing 0, so a stored count is never
            // below 1.
            OutlinedButton(onClick = { if (qty <= 1) picks.remove(item) else picks[item] = qty - 1 }, modifier = Modifier.size(34.dp), contentPadding = PaddingValues(0.dp)) { Text("−") }
            Text(qty.toString(), modifier = Modifier.padding(horizontal = 10.dp), style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
            // Nothing here limits the count to inStock.
            OutlinedButton(onClick = { picks[item] = qty + 1 }, modifier = Modifier.size(34.dp), contentPadding = PaddingValues(0.dp)) { Text("+") }
        }
    }
}
