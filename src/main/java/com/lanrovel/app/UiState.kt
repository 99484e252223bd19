package com.lanrovel.app

import org.json.JSONObject

/**
 * Immutable screen state; each change goes through copy(), which is shallow, so every snapshot
 * shares the same assistantDraft JSONObject. The defaults are the state before any server is
 * known: the lowest role, "viewer", discovery on, every scan-history filter at ALL in
 * chronological order, newest runs first, and a 30-day retention.
 */
internal data class UiState(
  val server: Server? = null,
  val paired: Boolean = false,
  val devices: List<Device> = emptyList(),
  val rooms: List<RoomInfo> = emptyList(),
  val members: List<MemberInfo> = emptyList(),
  val automations: List<AutomationInfo> = emptyList(),
  val automationRuns: Map<String, List<AutomationRunInfo>> = emptyMap(),
  val currentRole: String = "viewer",
  val online: Int = 0,
  val error: String? = null,
  val busy: Boolean = false,
  val lastRefresh: String? = null,
  val discoveryEnabled: Boolean = true,
  val diagnostics: String? = null,
  val diagnosticFile: String? = null,
  val history: List<DeviceEvent> = emptyList(),
  val networkAlert: String? = null,
  val assistantAnswer: String? = null,
  val assistantMessage: String? = null,
  val assistantDraft: JSONObject? = null,
  val directDevices: List<Device> = emptyList(),
  val directScanning: Boolean = false,
  val directScanMessage: String? = null,
  val directScanProgress: DirectScanProgress? = null,
  val directScanHistory: List<DirectScanRun> = emptyList(),
  val directScanHistoryCleanupWarning: Boolean = false,
  val directScanHistoryDiscardedCount: Int = 0,
  val directScanHistoryRetentionDays: Int = 30,
  val directScanHistoryFilter: DirectScanHistoryFilter = DirectScanHistoryFilter.ALL,
  val directScanProtocolFilter: DirectScanProtocolFilter = DirectScanProtocolFilter.ALL,
  val directScanTimelineFilter: DirectScanTimelineCompletenessFilter =
    DirectScanTimelineCompletenessFilter.ALL,
  val directScanQualityOrder: DirectScanTimelineQualityOrder =
    DirectScanTimelineQualityOrder.CHRONOLOGICAL,
  val directScanHistoryNewestFirst: Boolean = true,
  val localRooms: List<DirectLocalRoom> = emptyList(),
  val updateBusy: Boolean = false,
  val updateCandidate: UpdateCandidate? = null,
  val updateDownloadedPath: String? = null,
  val updateMessage: String? = null,
  val updateOperation: String? = null,
  val updateProgress: UpdateDownloadProgress? = null,
  val updateLastCheckedAt: Long? = null,
  val updateLastResult: String? = null,
  val updateVerification: UpdateArtifactVerification? = null,
  val updateHistory: List<UpdateHistoryEntry> = emptyList(),
  val supportDraft: SupportReportDraft? = null,
  val updateRetryAvailable: Boolean = false,
  val updateOperationCanCancel: Boolean = false,
  val updateDownloadError: String? = null,
  val updateHistoryLoadFailed: Boolean = false,
  val updateHistoryStorageTrusted: Boolean = true,
)
