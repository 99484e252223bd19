/*
 * Decides what the animated region shows: a device detail screen when a device is passed in,
 * otherwise the screen for the page held in page state. All navigation and preference state lives
 * in MutableState holders supplied by the caller. The callbacks built here only write to those
 * holders, and the caller recomposes from them. Pages that need a home server switch to a
 * direct-mode or server-required variant whenever uiState.server is null. Settings callbacks
 * update both the state and SharedPreferences, so a choice takes effect at once and is kept.
 */
package com.lanrovel.app

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Content of the main animated area: the detail of the selected device, or the current page.
 */
internal class AnimatedDetailContent(
    private val uiState: UiState,
    private val model: HomeModel,
    private val openDevice: (Device) -> Unit,
    private val reducedEffects: Boolean,
    private val reducedMotion: Boolean,
    private val prefs: SharedPreferences,
    private val selectedDirect: MutableState<Boolean>,
    private val selected: MutableState<Device?>,
    private val page: MutableState<Page>,
    private val showHost: MutableState<Boolean>,
    private val showPair: MutableState<Boolean>,
    private val deviceFilterStart: MutableState<String?>,
    private val deviceCategoryStart: MutableState<String?>,
    private val selectedRoomId: MutableState<String?>,
    private val themeMode: MutableState<String?>,
    private val effectsPreference: MutableState<VisualEffectsPreference>,
    private val textScale: MutableState<UiTextScale>,
    private val motionPreference: MutableState<MotionPreference>,
    private val highContrast: MutableState<Boolean>,
    private val crashReview: MutableState<CrashReviewState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, detail: Device?) {
        if (detail != null) {
            // Prefer the latest copy of the device from the current state, falling back to the shown one.
            val sourceDevices = if (!selectedDirect.value) uiState.devices else uiState.directDevices
            // If no device in that list has a matching id, the fresh copy falls back to detail, so
            // the screen keeps its last known device; DeviceDetail receives both copies.
            val freshDetail = sourceDevices.firstOrNull { it.id == detail.id } ?: detail
            // remember has no keys, so this lambda is created once; that is enough because it
            // writes to holders whose identity never changes.
            val onBack = remember {
                {
                    // Setting selected to null makes detail null on the next composition, which
                    // brings back the current page.
                    selected.value = null
                    selectedDirect.value = false
                }
            }
            // selectedDirect.value is passed so the detail screen knows which mode the device came
            // from.
            DeviceDetail(detail, freshDetail, uiState.rooms, uiState.localRooms, uiState.history, uiState.currentRole, model, onBack, selectedDirect.value)
        } else when (page.value) {
            Page.Home -> {
                val onShowHost = remember { { showHost.value = true } }
                val onShowPair = remember { { showPair.value = true } }
                // Every navigation callback clears the selection first, so a detail screen cannot
                // stay on top of the new page.
                val onPageSelected = remember {
                    { targetPage: Page ->
                        selected.value = null
                        selectedDirect.value = false
                        // Opening Devices from the page bar resets the filter to its default
                        // string and clears the category; opening Rooms clears any preselected
                        // room.
                        if (targetPage == Page.Devices) {
                            deviceFilterStart.value = "全部"
                            deviceCategoryStart.value = null
                        }
                        if (targetPage == Page.Rooms) selectedRoomId.value = null
                        // The page is written after its start values, so the new page is composed
                        // with the reset values.
                        page.value = targetPage
                    }
                }
                val onHomeDeviceFilterSelected = remember {
                    { filter: String ->
                        deviceFilterStart.value = filter
                        // Only one way of narrowing is kept: choosing a filter clears the
                        // category.
                        deviceCategoryStart.value = null
                        selected.value = null
                        selectedDirect.value = false
                        page.value = Page.Devices
                    }
                }
                val onHomeRoomSelected = remember {
                    { roomId: String? ->
                        selectedRoomId.value = roomId
                        selected.value = null
                        selectedDirect.value = false
                        page.value = Page.Rooms
                    }
                }
                val onHomeCategorySelected = remember {
                    { category: String ->
                        deviceFilterStart.value = "全部"
                        // A category tap resets the filter to the same default as onPageSelected,
                        // so only the category narrows the list.
                        deviceCategoryStart.value = category
                        selected.value = null
                        selectedDirect.value = false
                        page.value = Page.Devices
                    }
                }
                HomePage(uiState, model, openDevice, onShowHost, onShowPair, onPageSelected, onHomeDeviceFilterSelected, onHomeRoomSelected, onHomeCategorySelected)
            }
            // The direct variant never receives selectedRoomId, so a room chosen on Home only
            // takes effect when a server is present.
            Page.Rooms -> if (uiState.server == null) DirectRoomsPage(uiState, model, openDevice) else RoomsPage(uiState, model, selectedRoomId.value, openDevice)
            // The start filter and category reach only DevicesPage; in direct mode they are
            // ignored.
            Page.Devices -> if (uiState.server == null) DirectDevicesPage(uiState, model, openDevice) else DevicesPage(uiState, model, openDevice, deviceFilterStart.value, deviceCategoryStart.value)
            // AI and Network have no direct variant and show an explanatory placeholder instead.
            Page.Ai -> if (uiState.server == null) ServerRequiredPage("AI 家庭管家", "当前离线查询与自动化建议需要家庭服务器及其设备记录。") else AssistantPage(uiState, model)
            Page.Network -> if (uiState.server == null) ServerRequiredPage("家庭网络中心", "连接家庭服务器后可查看服务端确认的网络信息；直连模式不会推断设备间链路。") else NetworkPage(uiState)
            Page.Settings -> {
                // These remember slots belong to the Settings branch and are separate from the
                // ones in the Home branch.
                val onShowHost = remember { { showHost.value = true } }
                val onShowPair = remember { { showPair.value = true } }
                // Argument order matters: values come first, then setters, then the two
                // crash-review callbacks; those read crashReview.value when they are invoked, so
                // reduce always works on the current state.
                SettingsPage(
                    uiState,
                    model,
                    onShowHost,
                    onShowPair,
                    themeMode.value,
                    effectsPreference.value,
                    reducedEffects,
                    textScale.value,
                    motionPreference.value,
                    reducedMotion,
                    highContrast.value,
                    remember(prefs) { { mode: String ->
                        themeMode.value = mode
                        // The state is changed first so the UI reacts at once; apply() then saves
                        // the value under its key in the background.
                        prefs.edit().putString("theme_mode", mode).apply()
                    } },
                    remember(prefs) { { preference: VisualEffectsPreference ->
                        effectsPreference.value = preference
                        // Enum preferences are saved by their storedValue, not by their enum name.
                        prefs.edit().putString("visual_effects", preference.storedValue).apply()
                    } },
                    remember(prefs) { { scale: UiTextScale ->
                        textScale.value = scale
                        prefs.edit().putString("ui_text_scale", scale.storedValue).apply()
                    } },
                    remember(prefs) { { preference: MotionPreference ->
                        motionPreference.value = preference
                        prefs.edit().putString("motion_preference", preference.storedValue).apply()
                    } },
                    remember(prefs) { { enabled: Boolean ->
                        highContrast.value = enabled
                        // High contrast is the only preference saved as a boolean rather than a
                        // string.
                        prefs.edit().putBoolean("high_contrast", enabled).apply()
                    } },
                    remember { { crashReview.value = CrashReviewPolicy.reduce(crashReview.value, CrashReviewAction.CLEAR) } },
                    remember { { crashReview.value = CrashReviewPolicy.reduce(crashReview.value, CrashReviewAction.REVIEW_NOW) } },
                )
            }
        }
    }

}
