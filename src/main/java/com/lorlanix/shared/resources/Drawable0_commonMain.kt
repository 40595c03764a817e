/*
 * Registers the module's single drawable, lorlanix_logo, in two ways: as a lazily built
 * DrawableResource property on Res.drawable, and as an entry in the map given to the collector
 * function.
 */
@file:OptIn(InternalResourceApi::class)

package com.lorlanix.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.lorlanix.shared.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading the property here runs its lazy initializer, so collecting the map also creates the
  // resource object.
  map.put("lorlanix_logo", Res.drawable.lorlanix_logo)
}

@get:OptIn(InternalResourceApi::class)
@ResourceContentHash(-1613076230)
internal val Res.drawable.lorlanix_logo: DrawableResource by lazy {
      DrawableResource(
        id = "drawable:lorlanix_logo",
        items = setOf(
          ResourceItem(emptySet(), "${MD}drawable/lorlanix_logo.png", -1, -1),
        )
      )
    }
