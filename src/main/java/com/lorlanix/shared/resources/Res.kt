/*
 * Reads packaged resource files for this module and looks up their URIs. Each method prefixes a
 * relative path with the module's composeResources directory before passing it to the library
 * call.
 */
package com.lorlanix.shared.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * Suspends while reading. The path is relative to the module directory, for example
   * "drawable/lorlanix_logo.png".
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.lorlanix.shared.resources/$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.lorlanix.shared.resources/$path")

  /**
   * Empty holders that exist only as receivers for generated extension properties such as
   * Res.drawable.lorlanix_logo.
   */
  public object drawable
  public object string
  public object array
  public object plurals
  public object font
}
