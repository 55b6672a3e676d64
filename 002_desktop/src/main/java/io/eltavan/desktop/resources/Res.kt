package io.eltavan.desktop.resources

/**
 * Resource accessor namespace; drawable declares no members here.
 */
internal object Res {
    object drawable
}
