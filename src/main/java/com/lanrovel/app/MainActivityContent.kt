/*
 * Draws the app's main screen in Compose: a background brush with a blurred decorative glow,
 * navigation that switches between a side rail on wide screens and a bottom bar otherwise, a
 * header with title, pairing status and a refresh button, an optional crash-recovery banner, an
 * animated detail area and snackbars for errors and network alerts. The constructor carries every
 * value the screen reads, and Content reads them afresh on each composition. The MutableState
 * holders are handed on to the rail, bottom bar and detail composables, so those share the same
 * page, selection and settings state as the header here. Taps on the refresh button and the
 * snackbar actions go to the HomeModel.
 */
package com.lanrovel.app

import android.content.SharedPreferences
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * When contrast is null, the rail and bottom bar fall back to built-in dark or light colors picked
 * by dark. appText and appMuted are passed untouched to the navigation item composables.
 */
internal class MainActivityContent(
        private val bg: Brush,
        private val reducedEffects: Boolean,
        private val glow: Float,
        private val dark: Boolean,
        private val state: UiState,
        private val context: Context,
        private val contrast: ContrastPalette?,
        private val appText: Long,
        private val appMuted: Long,
        private val page: MutableState<Page>,
        private val selected: MutableState<Device?>,
        private val selectedDirect: MutableState<Boolean>,
        private val model: HomeModel,
        private val crashReview: MutableState<CrashReviewState>,
        private val reducedMotion: Boolean,
        private val openDevice: (Device) -> Unit,
        private val prefs: SharedPreferences,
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
) {
        /**
         * The outer Box stacks its children in order: the glow is drawn first so it sits behind
         * everything, then the main layout, and the snackbars last so they draw on top.
         */
        @Composable
        fun Content() {
            Box(Modifier.fillMaxSize().background(bg)) {
                // The 250dp circle is shifted 70dp right and 70dp up, so part of it hangs past the
                // top-right corner. With reducedEffects the blur drops to 0 and alpha is fixed at
                // 0.12; otherwise it blurs by 90dp and uses glow as alpha. Its tint is chosen by
                // dark.
                Box(
                    Modifier.align(Alignment.TopEnd).offset(70.dp, (-70).dp).size(250.dp)
                        .blur(if (reducedEffects) 0.dp else 90.dp).alpha(if (reducedEffects) 0.12f else glow)
                        .background(
                            if (dark) Color(0x553C6BFF) else Color(0x668FA8FF),
                            CircleShape,
                        ),
                )
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The wide check reads the current screenWidthDp, and the same call is
                    // repeated for the column width, the padding and the bottom bar. Because all
                    // of them read the same configuration, the rail and the bottom bar never show
                    // together.
                    val wide = UiTextScalePolicy.useWideLayout(context.resources.configuration.screenWidthDp)
                    if (wide) {
                        // A non-null contrast palette's surface color wins; otherwise a
                        // translucent dark or near-white color is used, depending on dark.
                        val railColor = contrast?.let { Color(it.surface) } ?: if (dark) Color(0xAA0B0F1D) else Color(0xDDFFFFFF)
                        NavigationRail(
                            containerColor = railColor,
                            header = { RailHeader() }
                        ) {
                            RailItems(contrast, appText, appMuted, page, selected, selectedDirect)
                        }
                    }
                    // weight(1f) gives this Box all the width the rail leaves, or the full width
                    // when there is no rail. TopCenter centers the capped column inside it.
                    Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                        // On wide screens the content is capped at 1100dp with 24dp side padding.
                        // On narrow screens it has no width cap and 18dp padding.
                        Column(
                            modifier = Modifier.fillMaxHeight()
                                .widthIn(max = if (UiTextScalePolicy.useWideLayout(context.resources.configuration.screenWidthDp)) 1100.dp else Dp.Unspecified)
                                .padding(horizontal = if (UiTextScalePolicy.useWideLayout(context.resources.configuration.screenWidthDp)) 24.dp else 18.dp)
                        ) {
                        // statusBarsPadding pushes the header below the system status bar before
                        // the extra 14dp top gap.
                        Row(
                            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 14.dp, bottom = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(
                                painter = painterResource(R.drawable.ic_launcher_foreground),
                                contentDescription = "Gather Home", modifier = Modifier.size(30.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "GATHER HOME", style = MaterialTheme.typography.labelSmall,
                                    color = Color(0xFF9BA9FF), letterSpacing = 1.5.sp
                                )
                                // A selected device's name takes priority over the page title, so
                                // opening a device retitles the header. Long names are cut to one
                                // line with an ellipsis.
                                Text(
                                    selected.value?.name ?: page.value.title, style = MaterialTheme.typography.headlineMedium,
                                    color = LocalGatherText.current, maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The pill appears only once a server is known. Its label and its flag
                            // both come from state.paired.
                            if (state.server != null) StatusPill(
                                if (state.paired) "已配对" else "待配对",
                                state.paired
                            )
                            // With no server yet, a tap starts direct discovery; with a server, it
                            // refreshes. The button is disabled while state.busy is true, so it
                            // cannot be triggered again until the busy flag clears.
                            IconButton(
                                onClick = { if (state.server == null) model.startDirectDiscovery() else model.refresh() },
                                enabled = !state.busy
                            ) {
                                RefreshIcon(state)
                            }
                        }

                        // Whether the banner shows is decided entirely by CrashReviewPolicy from
                        // the current crashReview value. The polite live region lets accessibility
                        // services announce it without interrupting speech, and the state
                        // description gives them a fixed summary.
                        if (CrashReviewPolicy.shouldShowRecoveryBanner(crashReview.value)) {
                            Surface(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).semantics {
                                    liveRegion = LiveRegionMode.Polite
                                    stateDescription = "崩溃诊断待查看；简化视觉效果仍启用"
                                },
                                shape = RoundedCornerShape(16.dp),
                                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
                            ) {
                                CrashReviewBannerContent(crashReview)
                            }
                        }

                        // weight(1f) inside the Column gives the detail area whatever height is
                        // left after the header, the banner and the bottom bar.
                        Box(
                            Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The transition runs whenever selected.value changes, for example
                            // from null to a device, from one device to another, or back to null.
                            // The spec is remembered keyed on reducedMotion, so it is rebuilt only
                            // when that flag changes. AnimatedDetailContent returns a function
                            // that is invoked with the AnimatedContent scope and the target
                            // device.
                            AnimatedContent(
                                targetState = selected.value,
                                transitionSpec = remember(reducedMotion) {
                                    {
                                        // Reduced motion swaps instantly with no enter or exit
                                        // animation. Otherwise the new content fades in while
                                        // scaling up from 0.98, and the old one fades out.
                                        if (reducedMotion) {
                                            EnterTransition.None togetherWith ExitTransition.None
                                        } else {
                                            fadeIn() + scaleIn(initialScale = 0.98f) togetherWith fadeOut()
                                        }
                                    }
                                },
                                label = "detail"
                            ) { device ->
                                AnimatedDetailContent(
                                    state,
                                    model,
                                    openDevice,
                                    reducedEffects,
                                    reducedMotion,
                                    prefs,
                                    selectedDirect,
                                    selected,
                                    page,
                                    showHost,
                                    showPair,
                                    deviceFilterStart,
                                    deviceCategoryStart,
                                    selectedRoomId,
                                    themeMode,
                                    effectsPreference,
                                    textScale,
                                    motionPreference,
                                    highContrast,
                                    crashReview,
                                )(this, device)
                            }
                        }

                        // This is the narrow-screen counterpart of the rail, with slightly
                        // different fallback colors. Padding is applied before the clip, so the
                        // 24dp rounded shape is cut inside the system navigation inset.
                        if (!UiTextScalePolicy.useWideLayout(context.resources.configuration.screenWidthDp)) {
                            val navColor = contrast?.let { Color(it.surface) } ?: if (dark) Color(0xCC101525) else Color(0xEEFFFFFF)
                            NavigationBar(
                                modifier = Modifier.navigationBarsPadding().padding(bottom = 4.dp).clip(RoundedCornerShape(24.dp)),
                                containerColor = navColor
                            ) {
                                BottomNavItems(contrast, appText, appMuted, page, selected, selectedDirect)
                            }
                        }
                        }
                    }
                }
                // The 90dp bottom padding lifts the snackbar above the bottom navigation bar. The
                // dismiss action is wired to the model.
                state.error?.let {
                    Snackbar(
                        action = { DismissErrorAction(model) },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp)
                    ) { ErrorMessage(it) }
                }
                // This uses the same alignment and padding as the error snackbar. If both are set,
                // they occupy the same spot, and this one draws on top because it is the later
                // child.
                state.networkAlert?.let {
                    Snackbar(
                        action = { DismissNetworkAlertAction(model) },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp)
                    ) { NetworkAlertMessage(it) }
                }
            }
        }
}
