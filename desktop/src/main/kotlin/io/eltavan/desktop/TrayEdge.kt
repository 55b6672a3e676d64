package io.eltavan.desktop

/** The screen edge the tray sits on, which the mini player opens along. */
internal enum class TrayEdge { Top, Bottom, Left, Right }
