/*
 * Drives the app's direct LAN scan under Robolectric. Each UI test launches MainActivity, takes
 * its HomeModel through model() and fixes the network with useNetwork before clicking through the
 * Compose UI, then checks both the rendered rows and model.state. waitFor alternates Compose
 * idling with short real sleeps until background results reach the state. finishDirectScan
 * advances the paused main looper clock so the scan window ends without real waiting. The third
 * test calls the summary, report, recovery and SSDP parsing policies directly and launches no
 * activity.
 */
package com.lanrovel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import com.lanrovel.stubs.LanDeviceStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A direct scan finds the LAN stand-in by SSDP and mDNS and keeps its run; without Wi-Fi it stops. */
@RunWith(AndroidJUnit4::class)
class DirectScanTest {
    /**
     * An empty rule hosts no content of its own and attaches to whatever activity ActivityScenario
     * launches, so each test decides when, and how often, MainActivity starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Runs before each test's launch, so any keystore use during app startup already finds
        // AndroidKeyStoreStub installed.
        AndroidKeyStoreStub.install()
    }

    @Test
    fun scanFindsTheStandInAndKeepsACompletedRun() {
        val device = LanDeviceStub.startInNamespace()
        // The device is started before the scenario, so the finally block stops it even when the
        // launch or an assertion throws.
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val model = scenario.model().apply { useNetwork(wifi = true) }
                compose.openPage("设备")
                compose.onNodeWithText("扫描局域网").performClick()
                // The device announces only after the scan button was clicked, so the scan is
                // already running. A non-positive return fails here instead of in the 20 s wait
                // below.
                assertTrue(device.announce(context = model.context) > 0)
                // Waits until one row carries a manufacturer and one carries the smart-plug.local
                // host name, the two rows the assertions below expect. The default 20 s timeout
                // applies.
                compose.waitFor {
                    model.state.directDevices.any { it.manufacturer != null } &&
                        model.state.directDevices.any { it.hostName == "smart-plug.local" }
                }
                // Results arrive before the scan window closes. The looper clock must be moved on
                // so that the run ends and is written to history before that history is inspected.
                compose.finishDirectScan(model)

                // Two rows: the SSDP one named from its description, and the mDNS service.
                compose.onNode(hasText(device.friendlyName) and hasText("证据：mDNS 0，SSDP/UPnP 1", substring = true)).assertExists()
                compose.onNode(hasText(device.friendlyName) and hasText("证据：mDNS 1，SSDP/UPnP 0", substring = true)).assertExists()
                // Newest first: the rows follow lastSeen, ties by id.
                val rows = compose.onAllNodes(hasText(device.friendlyName) and hasClickAction()).fetchSemanticsNodes()
                // The expected order comes from the model's own list, sorted newest lastSeen first
                // with id as the tie-break, and each device is reduced to whether its evidence
                // shows one mDNS record. The displayed rows must give the same booleans in the
                // same order, so with one SSDP row and one mDNS row the result is either [true,
                // false] or [false, true], depending on which row was seen last.
                assertEquals(
                    model.state.directDevices.sortedWith(compareByDescending<Device> { it.lastSeen }.thenBy { it.id })
                        .map { DiscoveryEvidencePolicy.summarize(it.protocols, it.hostName, it.manufacturer, it.model).mdnsCount == 1 },
                    rows.map { row -> row.config[SemanticsProperties.Text].any { "mDNS 1" in it.text } },
                )
                // single() fails on zero or several runs, so this also checks that one scan writes
                // exactly one history entry.
                val run = model.state.directScanHistory.single()
                assertEquals(DirectScanOutcome.COMPLETE, DirectScanOutcomePolicy.classify(run.summary))
                // The summary is the assertion message, so a failure prints the whole text.
                assertTrue(run.summary, "mDNS 记录 1 条，SSDP/UPnP 记录 1 条" in run.summary)
                // onFirst because the label may appear more than once; only its presence is
                // checked.
                compose.onAllNodesWithText("✓ 扫描完成").onFirst().assertExists()
            }
        } finally {
            // Stopped whether or not the assertions pass.
            device.stop()
        }
    }

    @Test
    fun onCellularTheScanStopsWithTheNetworkMessage() {
        // The active network is left without Wi-Fi before anything is clicked. Here the refresh
        // button starts the scan, and the 设备 page is opened only after the scan has ended.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model().apply { useNetwork(wifi = false) }
            compose.onNodeWithContentDescription("刷新").performClick()
            // A scan that stops for lack of network still records one run, which single() below
            // relies on.
            compose.waitFor { !model.state.directScanning && model.state.directScanHistory.isNotEmpty() }
            compose.openPage("设备")
            compose.onAllNodesWithText("未连接到可用的 Wi-Fi 或以太网", substring = true).onFirst().assertExists()
            compose.onAllNodesWithText("× 扫描失败").onFirst().assertExists()
            // The stored summary alone must classify as FAILED.
            assertEquals(DirectScanOutcome.FAILED, DirectScanOutcomePolicy.classify(model.state.directScanHistory.single().summary))
        }
    }

    @Test
    fun summariesAndSsdpRepliesAreReadBackByTheRules() {
        // Positional probe counts for the summaries below. Only what is read back from those
        // summaries is checked here.
        val probes = DirectScanProbeSnapshot(2, 1, 1, 1, 3, 3, 0, 1, 1)
        // A 12 s timeline from start to finish, appended to every summary so each is read back in
        // the form a stored run has.
        val events = listOf(DirectScanEvent(DirectScanEventKind.SCAN_STARTED, 0), DirectScanEvent(DirectScanEventKind.SCAN_FINISHED, 12_000))
        // Wraps a summary as run 1 with the timeline appended to its text.
        fun written(summary: String) = DirectScanRun(1, DirectScanTimelinePolicy.appendToSummary(summary, events), events = events)

        // Counts 3, 1, 2 with no issues are read back as 1 mDNS and 2 SSDP/UPnP device records.
        // One unknown same-IP group still leaves the outcome COMPLETE.
        val complete = written(DirectScanDiagnostics.summary(3, 1, 2, emptyList(), probes, unknownSameIpGroups = 1))
        // The same counts plus five issue strings, one for each failing stage: mDNS start, mDNS
        // resolve, UPnP description and SSDP socket.
        val partial = written(DirectScanDiagnostics.summary(
            3, 1, 2,
            listOf(
                "mDNS _ipp._tcp. unavailable after retry (error 0)",
                "mDNS _http._tcp. response resolution failed (error 3)",
                "UPnP description read failed (http://10.0.0.5:80/d.xml)",
                "SSDP search failed (SocketException)",
                "mDNS _smb._tcp. unavailable after retry (error 0)",
            ),
            probes,
        ))
        // A summary that is only the no-network message, as the cellular test above produces.
        val failed = written("未连接到可用的 Wi-Fi 或以太网。手机直连扫描只在本地网络前台运行。")

        // !! fails the test if from() cannot read one of the three summaries.
        val completeReport = DirectScanReportSummaryPolicy.from(complete)!!
        // All four values are compared in one list, so one failure shows every mismatch.
        assertEquals(listOf(DirectScanOutcome.COMPLETE, 1, 2, emptyMap<DiscoveryIssueCode, Int>()),
            listOf(completeReport.outcome, completeReport.mdnsDeviceRecords, completeReport.ssdpUpnpDeviceRecords, completeReport.issueCodeCounts))
        // A complete run with no issues gets no recovery suggestions.
        assertTrue(DirectScanRecoveryPolicy.suggestions(complete).isEmpty())

        val partialReport = DirectScanReportSummaryPolicy.from(partial)!!
        assertEquals(DirectScanOutcome.PARTIAL, partialReport.outcome)
        assertEquals(1 to 2, partialReport.mdnsDeviceRecords to partialReport.ssdpUpnpDeviceRecords)
        // Four issues are listed, the fifth only counted.
        assertEquals(
            mapOf(DiscoveryIssueCode.MDNS_START to 1, DiscoveryIssueCode.MDNS_RESOLVE to 1, DiscoveryIssueCode.UPNP_DESCRIPTION to 1, DiscoveryIssueCode.SSDP_SOCKET to 1),
            partialReport.issueCodeCounts,
        )
        assertFalse(partial.summary, "10.0.0.5" in partial.summary)
        // One suggestion per issue code, in the order the codes first appear among the issues.
        assertEquals(
            listOf(DiscoveryIssueCode.MDNS_START, DiscoveryIssueCode.MDNS_RESOLVE, DiscoveryIssueCode.UPNP_DESCRIPTION, DiscoveryIssueCode.SSDP_SOCKET),
            DirectScanRecoveryPolicy.suggestions(partial).map { it.code },
        )

        // The no-network summary holds no record counts, so these read back as null, and its only
        // suggestion is NETWORK_UNAVAILABLE.
        val failedReport = DirectScanReportSummaryPolicy.from(failed)!!
        assertEquals(DirectScanOutcome.FAILED, failedReport.outcome)
        assertNull(failedReport.mdnsDeviceRecords)
        assertEquals(listOf(DiscoveryIssueCode.NETWORK_UNAVAILABLE), DirectScanRecoveryPolicy.suggestions(failed).map { it.code })

        // SSDP: only 200 replies from a private address count, and a LOCATION elsewhere is dropped.
        val reply = "HTTP/1.1 200 OK\r\nLOCATION: http://10.0.0.5:80/d.xml\r\nST: upnp:rootdevice\r\nUSN: uuid:a::upnp:rootdevice\r\n\r\n"
        // parseSsdpReply takes the reply text and the sender's address. LOCATION is kept here
        // because its host matches the sender.
        assertEquals("http://10.0.0.5:80/d.xml", DirectProtocol.parseSsdpReply(reply, "10.0.0.5")?.location)
        // A different private sender: the reply still parses, so !! passes, but its location is
        // dropped.
        assertNull(DirectProtocol.parseSsdpReply(reply, "10.0.0.6")!!.location)
        // A public sender makes the whole reply rejected.
        assertNull(DirectProtocol.parseSsdpReply(reply, "8.8.8.8"))
        // A non-200 status is rejected even from the matching private sender.
        assertNull(DirectProtocol.parseSsdpReply(reply.replace("200 OK", "404 Not Found"), "10.0.0.5"))
        assertEquals(
            listOf(true, true, true, true, false, false, false, false, false),
            listOf("10.213.0.2", "192.168.1.20", "172.16.0.1", "fd12::1", "8.8.8.8", "127.0.0.1", "100.64.0.1", "::ffff:8.8.8.8", "plug.local")
                .map(DirectProtocol::isPrivateAddress),
        )
    }
}

/** The app's model, as MainActivity holds it. */
internal fun ActivityScenario<MainActivity>.model(): HomeModel {
    // lateinit because the value is set inside the callback. onActivity runs the block on the main
    // thread before it returns, so model is set when it is returned.
    lateinit var model: HomeModel
    // ViewModelProvider on the activity returns the instance the activity holds, so state changed
    // through the UI shows up here.
    onActivity { model = ViewModelProvider(it)[HomeModel::class.java] }
    return model
}

/**
 * Sets the network the scan sees, through the ConnectivityManager DirectLanScanner uses: Wi-Fi as
 * the active network, or cellular only. Robolectric also lists a disconnected Wi-Fi network,
 * which a real phone does not, so the cellular case removes it.
 */
internal fun HomeModel.useNetwork(wifi: Boolean) {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // !! requires Robolectric's default active network to exist.
    val active = connectivity.activeNetwork!!
    if (wifi) {
        // The active network's capabilities are replaced by ones whose transport is Wi-Fi.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(active, capabilities)
    } else {
        // Only networks other than the active one are removed, so the scan still sees an active
        // connection, but it is not Wi-Fi.
        connectivity.allNetworks.filter { it != active }.forEach { shadowOf(connectivity).removeNetwork(it) }
    }
}

/** Opens the page [title] from the navigation bar or rail. */
internal fun ComposeTestRule.openPage(title: String) = onNode(hasText(title) and isSelectable()).performClick()

/** Clicks the clickable node labelled [label], also when it sits in a scroll area. */
internal fun ComposeTestRule.click(label: String) =
    onNode(hasText(label) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

/** Idles the main looper until [condition] holds (background results arrive through it). */
internal fun ComposeTestRule.waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The deadline is in wall-clock time, so moving the looper's clock with idleFor does not spend
    // it.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs pending main-looper work, so background results posted to it reach the state before
        // the condition is read.
        waitForIdle()
        if (condition()) return
        // The condition is tested at least once, even with a zero timeout. After the deadline,
        // check throws IllegalStateException with this message.
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        // 50 ms of real time lets background threads make progress between checks.
        Thread.sleep(50)
    }
}

/** Runs the main looper's clock through the rest of the 12 s scan window. */
internal fun ComposeTestRule.finishDirectScan(model: HomeModel) {
    // At most 60 steps of 500 ms, which is 30 s of looper time and well beyond the 12 s window.
    // return@repeat only skips the rest of one step, so the steps left after the scan ends do
    // nothing.
    repeat(60) {
        if (!model.state.directScanning) return@repeat
        // Advances the paused main looper's clock and runs the tasks that fall due, so the scan's
        // timed steps fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
    // Still scanning after all 60 steps fails the test here.
    assertFalse(model.state.directScanning)
    // Lets Compose apply the final state before the caller inspects the UI.
    waitForIdle()
}
