/*
 * Empty namespace objects that resource accessors extend with properties.
 */
package io.eltavan.desktop.resources

public object Res {
  public object drawable
}
