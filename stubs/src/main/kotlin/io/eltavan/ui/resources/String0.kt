/** Stand-in for the shared UI module's generated string accessors (offsets into strings.commonMain.cvr). */
@file:OptIn(InternalResourceApi::class)

package io.eltavan.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private fun s(key: String, offset: Long, size: Long) = StringResource("string:$key", key, setOf(ResourceItem(setOf(), "composeResources/io.eltavan.ui.resources/values/strings.commonMain.cvr", offset, size)))

val Res.string.app_name: StringResource by lazy { s("app_name", 0, 28) }
val Res.string.badge_live: StringResource by lazy { s("badge_live", 29, 26) }
val Res.string.cd_always_on_top: StringResource by lazy { s("cd_always_on_top", 56, 48) }
val Res.string.cd_close: StringResource by lazy { s("cd_close", 105, 24) }
val Res.string.cd_fullscreen: StringResource by lazy { s("cd_fullscreen", 130, 37) }
val Res.string.cd_maximize: StringResource by lazy { s("cd_maximize", 168, 31) }
val Res.string.cd_minimize: StringResource by lazy { s("cd_minimize", 200, 31) }
val Res.string.cd_next: StringResource by lazy { s("cd_next", 232, 23) }
val Res.string.cd_open_app: StringResource by lazy { s("cd_open_app", 256, 31) }
val Res.string.cd_pause: StringResource by lazy { s("cd_pause", 288, 24) }
val Res.string.cd_play: StringResource by lazy { s("cd_play", 313, 23) }
val Res.string.cd_previous: StringResource by lazy { s("cd_previous", 337, 31) }
val Res.string.cd_restore_window: StringResource by lazy { s("cd_restore_window", 369, 45) }
val Res.string.cd_stop_dismiss: StringResource by lazy { s("cd_stop_dismiss", 415, 43) }
val Res.string.data_dir_unusable: StringResource by lazy { s("data_dir_unusable", 459, 177) }
val Res.string.error_generic: StringResource by lazy { s("error_generic", 637, 61) }
val Res.string.folder_picker_title: StringResource by lazy { s("folder_picker_title", 699, 47) }
val Res.string.menu_reveal_explorer: StringResource by lazy { s("menu_reveal_explorer", 747, 52) }
val Res.string.menu_reveal_file_manager: StringResource by lazy { s("menu_reveal_file_manager", 800, 60) }
val Res.string.menu_reveal_finder: StringResource by lazy { s("menu_reveal_finder", 861, 46) }
val Res.string.mini_player_dismiss: StringResource by lazy { s("mini_player_dismiss", 908, 35) }
val Res.string.mini_player_nothing_playing: StringResource by lazy { s("mini_player_nothing_playing", 944, 55) }
val Res.string.mini_player_open_app: StringResource by lazy { s("mini_player_open_app", 1000, 40) }
val Res.string.playlist_menu_backup: StringResource by lazy { s("playlist_menu_backup", 1041, 52) }
val Res.string.playlist_menu_restore: StringResource by lazy { s("playlist_menu_restore", 1094, 53) }
val Res.string.signin_paste_empty: StringResource by lazy { s("signin_paste_empty", 1148, 74) }
val Res.string.sound_volume: StringResource by lazy { s("sound_volume", 1223, 36) }
val Res.string.update_blocked_folder_read_only: StringResource by lazy { s("update_blocked_folder_read_only", 1260, 131) }
val Res.string.update_blocked_mac_swap: StringResource by lazy { s("update_blocked_mac_swap", 1392, 135) }
val Res.string.update_blocked_no_pkexec: StringResource by lazy { s("update_blocked_no_pkexec", 1528, 112) }
val Res.string.update_blocked_not_deb: StringResource by lazy { s("update_blocked_not_deb", 1641, 134) }
val Res.string.update_blocked_not_installed: StringResource by lazy { s("update_blocked_not_installed", 1776, 120) }
