/*
 * Returns the given cookie session unchanged, from a suspending call.
 */
package io.eltavan.desktop

internal suspend fun currentSession(session: CookieSession): CookieSession = session
