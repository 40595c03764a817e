/*
 * Builds name-keyed lookup maps of this module's resources, one map per resource kind, and exposes
 * each map as an extension property on Res. Each map is filled inside a lazy initializer on first
 * read, so its collector runs at most once and later reads return the same map. Only the drawable
 * map is filled; the string, string array, plural and font maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.lorlanix.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesLazy: Lazy<Map<String, DrawableResource>> = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // Adds each drawable under its bare name, such as "lorlanix_logo"; a repeated name would
    // replace the earlier entry.
    _collectCommonMainDrawable0Resources(map)
    map
}

private val allStringResourcesLazy: Lazy<Map<String, StringResource>> = lazy {
    val map = mutableMapOf<String, StringResource>()
    map
}

private val allStringArrayResourcesLazy: Lazy<Map<String, StringArrayResource>> = lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

private val allPluralStringResourcesLazy: Lazy<Map<String, PluralStringResource>> = lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

private val allFontResourcesLazy: Lazy<Map<String, FontResource>> = lazy {
    val map = mutableMapOf<String, FontResource>()
    map
}

/**
 * Reading this forces the lazy build above. The map is typed read-only, but it is the same mutable
 * map the initializer built.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy.value

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy.value

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy.value

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy.value

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy.value
