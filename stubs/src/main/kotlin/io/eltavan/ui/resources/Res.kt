/**
 * Stand-in for the resource accessors of the app's shared UI module io.eltavan.ui, which this source
 * release lacks: the strings and the logo the desktop names (files under composeResources/io.eltavan.ui.resources).
 */
@file:OptIn(InternalResourceApi::class)

package io.eltavan.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    object string
    object drawable
}

val Res.drawable.eltavan_logo: DrawableResource by lazy {
    DrawableResource(
        "drawable:eltavan_logo",
        setOf(ResourceItem(setOf(), "composeResources/io.eltavan.ui.resources/drawable/eltavan_logo.xml", -1, -1)),
    )
}
