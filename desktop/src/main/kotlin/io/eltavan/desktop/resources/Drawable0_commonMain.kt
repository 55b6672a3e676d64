/*
 * Declares one drawable resource backed by a single XML file, built lazily on first use and
 * exposed as an extension property on Res.drawable.
 */
package io.eltavan.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

private val musicx8_logo_dockLazy: DrawableResource by lazy {
      DrawableResource("drawable:musicx8_logo_dock", setOf(
        ResourceItem(setOf(), "composeResources/io.eltavan.desktop.resources/drawable/musicx8_logo_dock.xml", -1, -1),
      ))
    }

public val Res.drawable.musicx8_logo_dock: DrawableResource
  get() = musicx8_logo_dockLazy
