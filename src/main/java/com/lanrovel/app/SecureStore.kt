/*
 * Keeps connection settings, update-check results, a support-report draft and direct-scan and
 * device data in one encrypted shared-preferences file, and every accessor falls back to null, a
 * default, an empty list or false when that file could not be opened. Direct-scan history reads go
 * through DirectScanHistoryPersistence, which prunes by the stored retention option and leaves
 * cleanup state in two fields that reflect only the most recent read. Append, merge and remove all
 * reread the history first, so pruning applies before each write. Most writes use commit and
 * return its result; save and the init step use apply.
 */
package com.lanrovel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal class SecureStore(context: Context) {
    /**
     * Null when building the key or opening the file throws; nothing later retries, so the
     * instance stays in fallback mode for its whole life.
     */
    private val prefs = runCatching {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(context, "gather-home-secure", key, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }.getOrNull()
    /**
     * Overwritten by each directScanHistory call, and set to false after any successful write of
     * the history key.
     */
    private var directHistoryCleanupPending = false
    /**
     * Overwritten by each read, but only mergeDirectScanHistory resets it to zero; append, remove
     * and clear leave the last read's count.
     */
    private var directHistoryDiscardedCount = 0

    init {
        // Runs on every construction; apply writes asynchronously, and any failure is ignored.
        runCatching { prefs?.edit()?.remove("github_release_token")?.apply() }
    }
    fun host(): String? = prefs?.getString("host", null)
    /**
     * 8765 is returned both when the key is absent and when prefs is null.
     */
    fun port(): Int = prefs?.getInt("port", 8765) ?: 8765
    fun token(): String? = prefs?.getString("token", null)
    /**
     * A missing key reads as 0, so 0 or a negative value means no check has been recorded and
     * yields null.
     */
    fun lastUpdateCheckedAt(): Long? = prefs?.getLong("update_last_checked_at", 0L)?.takeIf { it > 0L }
    /**
     * Applies the same acceptance rule as saveUpdateCheck, so a stored value outside it reads as
     * null.
     */
    fun lastUpdateResult(): String? = prefs?.getString("update_last_result", null)?.takeIf { it == "up-to-date" || it == "failed" || AppVersion.parse(it) != null }
    fun saveUpdateCheck(timestamp: Long, result: String): Boolean {
        // Invalid input is rejected before any write; both keys then go in one commit so time and
        // result stay paired.
        if (timestamp <= 0L || !(result == "up-to-date" || result == "failed" || AppVersion.parse(result) != null)) return false
        return prefs?.edit()?.putLong("update_last_checked_at", timestamp)?.putString("update_last_result", result)?.commit() ?: false
    }
    fun updateHistory(): List<UpdateHistoryEntry> = UpdateHistoryCodec.decode(prefs?.getString("update_history", null))
    fun appendUpdateHistory(entry: UpdateHistoryEntry): Boolean {
        // The new entry is prepended, so history is newest first; any size cap is left to encode,
        // and a null encoding returns false without writing.
        val encoded = UpdateHistoryCodec.encode(listOf(entry) + updateHistory()) ?: return false
        return prefs?.edit()?.putString("update_history", encoded)?.commit() ?: false
    }
    fun clearUpdateHistory(): Boolean = prefs?.edit()?.remove("update_history")?.commit() ?: false
    fun supportDraft(nowMs: Long): SupportReportDraft? {
        val raw = prefs?.getString("support_report_draft", null) ?: return null
        val decoded = SupportReportDraftCodec.decode(raw, nowMs)
        // A value that fails to decode at nowMs is deleted, so later reads do not decode it again.
        if (decoded == null) prefs?.edit()?.remove("support_report_draft")?.commit()
        return decoded
    }
    fun saveSupportDraft(
        report: String,
        sections: Set<DeviceHealthSection>,
        format: SupportReportFormat,
        nowMs: Long,
    ): Boolean {
        val encoded = SupportReportDraftCodec.encode(report, sections, format, nowMs) ?: return false
        return prefs?.edit()?.putString("support_report_draft", encoded)?.commit() ?: false
    }
    fun clearSupportDraft(): Boolean = prefs?.edit()?.remove("support_report_draft")?.commit() ?: false
    fun directScanHistory(): List<DirectScanRun> {
        val raw = prefs?.getString("direct_scan_history", null)
        val retention = directScanHistoryRetentionOption()
        // The callback lets the reader write back the retained subset when it drops entries; its
        // result is that commit's outcome.
        val result = DirectScanHistoryPersistence.read(
            raw,
            System.currentTimeMillis(),
            retention.retentionMs,
        ) { retained ->
            prefs?.edit()?.putString("direct_scan_history", retained)?.commit() ?: false
        }
        directHistoryCleanupPending = result.cleanupPending
        directHistoryDiscardedCount = result.discardedEntryCount
        return result.runs
    }
    fun directScanHistoryCleanupPending(): Boolean = directHistoryCleanupPending
    fun directScanHistoryDiscardedCount(): Int = directHistoryDiscardedCount
    fun directScanHistoryRetentionOption(): DirectScanHistoryRetentionOption =
        DirectScanHistoryRetentionPolicy.decode(
            prefs?.getString("direct_scan_history_retention_days", null),
        )
    fun saveDirectScanHistoryRetentionOption(option: DirectScanHistoryRetentionOption): Boolean =
        prefs?.edit()?.putString("direct_scan_history_retention_days", option.days.toString())?.commit() ?: false
    fun directScanHistoryViewPreferences(): DirectScanHistoryViewPreferences =
        DirectScanHistoryViewPreferencePolicy.decode(
            prefs?.getString("direct_scan_history_filter", null),
            prefs?.getString("direct_scan_history_newest_first", null),
            prefs?.getString("direct_scan_history_protocol_filter", null),
            prefs?.getString("direct_scan_history_timeline_filter", null),
            prefs?.getString("direct_scan_history_quality_order", null),
        )
    fun saveDirectScanHistoryViewPreferences(value: DirectScanHistoryViewPreferences): Boolean =
        prefs?.edit()
            ?.putString("direct_scan_history_filter", value.filter.name)
            ?.putString("direct_scan_history_newest_first", value.newestFirst.toString())
            ?.putString("direct_scan_history_protocol_filter", value.protocolFilter.name)
            ?.putString("direct_scan_history_timeline_filter", value.timelineFilter.name)
            ?.putString("direct_scan_history_quality_order", value.qualityOrder.name)
            ?.commit() ?: false
    fun resetDirectScanHistoryViewPreferences(): Boolean =
        prefs?.edit()
            ?.remove("direct_scan_history_filter")
            ?.remove("direct_scan_history_newest_first")
            ?.remove("direct_scan_history_protocol_filter")
            ?.remove("direct_scan_history_timeline_filter")
            ?.remove("direct_scan_history_quality_order")
            ?.commit() ?: false
    fun appendDirectScanRun(run: DirectScanRun): List<DirectScanRun>? {
        // distinctBy keeps the first occurrence, so a run whose runId is already stored replaces
        // the older copy in front: stored [A, B] plus A' gives [A', B]. take then drops the oldest
        // tail past MAX_RUNS.
        val next = (listOf(run) + directScanHistory())
            .distinctBy { it.runId }
            .take(DirectScanHistoryCodec.MAX_RUNS)
        val encoded = DirectScanHistoryCodec.encode(next) ?: return null
        val ok = prefs?.edit()?.putString("direct_scan_history", encoded)?.commit() ?: false
        if (!ok) return null
        directHistoryCleanupPending = false
        return next
    }
    fun mergeDirectScanHistory(incoming: List<DirectScanRun>): List<DirectScanRun>? {
        val now = System.currentTimeMillis()
        val option = directScanHistoryRetentionOption()
        // Only runs stamped between 1 and now and younger than the retention window survive; with
        // a 7-day window, a run completed 8 days ago or stamped in the future is dropped.
        val boundedIncoming = incoming.filter { run ->
            run.completedAtMs in 1..now && now - run.completedAtMs < option.retentionMs
        }
        // The cap is applied after merging, so the merge's ordering decides which runs are cut.
        val merged = DirectScanHistoryBackupCodec.merge(directScanHistory(), boundedIncoming).take(DirectScanHistoryCodec.MAX_RUNS)
        val encoded = DirectScanHistoryCodec.encode(merged) ?: return null
        val ok = prefs?.edit()?.putString("direct_scan_history", encoded)?.commit() ?: false
        if (!ok) return null
        directHistoryCleanupPending = false
        directHistoryDiscardedCount = 0
        return merged
    }
    fun clearDirectScanHistory(): Boolean {
        val cleared = prefs?.edit()?.remove("direct_scan_history")?.commit() ?: false
        // The flag is cleared only when the removal commits.
        if (cleared) directHistoryCleanupPending = false
        return cleared
    }
    fun removeDirectScanRun(runId: String): List<DirectScanRun>? {
        // An unknown runId still rewrites the unchanged list and clears the pending flag.
        val next = directScanHistory().filterNot { it.runId == runId }
        val encoded = DirectScanHistoryCodec.encode(next) ?: return null
        val ok = prefs?.edit()?.putString("direct_scan_history", encoded)?.commit() ?: false
        if (!ok) return null
        directHistoryCleanupPending = false
        return next
    }
    fun fingerprint(): String? = prefs?.getString("fingerprint", null)
    /**
     * Copied with toSet before returning, so callers never hold the set instance the preferences
     * returned.
     */
    fun directControlGrants(): Set<String> = prefs?.getStringSet("direct_control_grants", emptySet())?.toSet() ?: emptySet()
    fun directRooms(): List<DirectLocalRoom> = DirectRoomListCodec.decode(prefs?.getString("direct_rooms", null)) ?: emptyList()
    fun savedDirectObservations(): List<SavedDirectObservation> {
        // Ids are stored as one comma-joined string; the cap is applied before validation, so
        // invalid ids still use up slots.
        val ids = prefs?.getString("direct_observation_ids", "")?.split(',')
            ?.filter { it.isNotBlank() }
            ?.take(DirectObservationCodec.MAX_RECORDS)
            ?: return emptyList()
        return ids.mapNotNull { id ->
            if (!Regex("""^direct-[a-f0-9]{24}$""").matches(id)) return@mapNotNull null
            val value = DirectObservationCodec.decode(prefs?.getString("direct_observed_$id", null))
            value?.takeIf { it.id == id }
        }.distinctBy { it.id }.sortedByDescending { it.lastSeen }
    }
    fun saveDirectObservation(record: DirectDeviceRecord, lastSeen: Double): Boolean {
        val snapshot = SavedDirectObservation(
            id = record.id,
            name = record.name,
            category = record.category,
            ip = record.ip,
            protocols = record.protocols.sorted(),
            hostName = record.hostName,
            manufacturer = record.manufacturer,
            model = record.model,
            detail = record.detail,
            lastSeen = lastSeen,
        )
        // Encoding failure returns false before anything is edited.
        val encoded = runCatching { DirectObservationCodec.encode(snapshot) }.getOrNull() ?: return false
        val editor = prefs?.edit() ?: return false
        // Only well-formed ids are carried over, so malformed entries disappear from the list on
        // this rewrite.
        val oldIds = prefs?.getString("direct_observation_ids", "")
            ?.split(',')
            ?.filter { Regex("""^direct-[a-f0-9]{24}$""").matches(it) }
            ?: emptyList()
        // The saved id moves to the front: with a cap of 3, old [a, b, c] plus d gives [d, a, b],
        // and c's record is removed below.
        val ids = (listOf(record.id) + oldIds.filterNot { it == record.id }).distinct().take(DirectObservationCodec.MAX_RECORDS)
        val retained = ids.toSet()
        // Drop stored observations whose ids fell out of the retained list.
        oldIds.distinct().filterNot(retained::contains).forEach { id ->
            editor.remove("direct_observed_$id")
        }
        // The record, the new id list and any removals land in one commit, keeping the list and
        // the per-id keys consistent.
        return editor
            .putString("direct_observed_${record.id}", encoded)
            .putString("direct_observation_ids", ids.joinToString(","))
            .commit()
    }
    fun saveDirectRooms(rooms: List<DirectLocalRoom>, metadataUpdates: Map<String, DirectDeviceMetadata> = emptyMap()): Boolean {
        val editor = prefs?.edit() ?: return false
        // If any encode throws, nothing is committed and false is returned; the rooms and metadata
        // are written together or not at all.
        return runCatching {
            editor.putString("direct_rooms", DirectRoomListCodec.encode(rooms))
            metadataUpdates.forEach { (id, value) ->
                editor.putString("direct_device_$id", DirectDeviceMetadataCodec.encode(value))
            }
            editor.commit()
        }.getOrDefault(false)
    }
    fun directMetadata(id: String): DirectDeviceMetadata? = DirectDeviceMetadataCodec.decode(prefs?.getString("direct_device_$id", null))
    fun saveDirectMetadata(id: String, value: DirectDeviceMetadata): Boolean =
        prefs?.edit()?.putString("direct_device_$id", DirectDeviceMetadataCodec.encode(value))?.commit() ?: false
    fun grantDirectControl(id: String): Boolean {
        // Read-modify-write of the whole set; granting an id already present rewrites the same
        // contents.
        return prefs?.edit()?.putStringSet("direct_control_grants", directControlGrants() + id)?.commit() ?: false
    }
    fun revokeDirectControl(id: String): Boolean {
        return prefs?.edit()?.putStringSet("direct_control_grants", directControlGrants() - id)?.commit() ?: false
    }
    /**
     * A null token keeps any stored token. apply returns before the write reaches disk, so true
     * means only that the edit was queued; false only when prefs is unavailable.
     */
    fun save(server: Server, token: String?): Boolean {
        val editor = prefs?.edit() ?: return false
        editor.putString("host", server.host).putInt("port", server.port).putString("fingerprint", server.fingerprint)
        if (token != null) editor.putString("token", token)
        editor.apply()
        return true
    }
}
