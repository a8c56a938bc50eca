package app.dalremex.sapp.data.repository

import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.Preferences
import app.dalremex.sapp.data.db.AllowedNumberEntity
import app.dalremex.sapp.data.db.CallFilterDao
import app.dalremex.sapp.data.db.FilteredCallEntity
import app.dalremex.sapp.data.settings.SettingsRepository
import app.dalremex.sapp.util.PhoneUtil
import kotlinx.coroutines.flow.Flow

/**
 * The call filter: a number without a known name is rejected.
 *
 * Exceptions:
 * - known name                      -> always let through
 * - an "Allowed" entry              -> always let through
 * - calls again within 3 minutes    -> let through
 */
class CallFilterRepository(
    private val context: Context,
    private val dao: CallFilterDao,
    private val names: NameResolver,
    private val settings: SettingsRepository
) {
    val calls: Flow<List<FilteredCallEntity>> = dao.observeCalls()
    val allowed: Flow<List<AllowedNumberEntity>> = dao.observeAllowed()

    /** Whether the OS has the call-screening role and this app holds it. */
    fun hasScreeningRole(): Boolean {
        // RoleManager and the call-screening role only exist from Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
        return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /** Decides whether an incoming call from [number] is let through. */
    suspend fun decide(number: String?): CallDecision {
        // When the filter is off, every call is let through and none is logged.
        if (!settings.current().callFilterEnabled) return CallDecision.ALLOW

        val now = System.currentTimeMillis()
        // Old log entries are pruned on every call, before any early return for hidden numbers.
        dao.deleteOlderThan(now - KEEP_LOG_MS)

        // a hidden or too-short number can't be identified, so it is rejected
        if (number.isNullOrBlank() || PhoneUtil.digits(number).length < 3) {
            dao.insertCall(FilteredCallEntity(number = "", numberKey = "", timestamp = now, letThrough = false))
            return CallDecision.REJECT
        }

        val key = PhoneUtil.key(number)

        // Allowed numbers and known names return before logging, so they never appear in the call
        // log.
        if (dao.isAllowed(key) > 0) return CallDecision.ALLOW
        if (names.nameFor(number) != null) return CallDecision.ALLOW  // known name

        // With a 180 000 ms window, a number rejected 120 000 ms ago gets through, but one
        // rejected 240 000 ms ago does not.
        val repeat = dao.countRejectedSince(key, now - REPEAT_WINDOW_MS) > 0
        dao.insertCall(
            FilteredCallEntity(number = number, numberKey = key, timestamp = now, letThrough = repeat)
        )
        return if (repeat) CallDecision.ALLOW else CallDecision.REJECT
    }

    suspend fun allow(number: String) {
        // Blank input is ignored, so no entry is stored with an empty key.
        if (number.isBlank()) return
        dao.allow(AllowedNumberEntity(PhoneUtil.key(number), number, System.currentTimeMillis()))
    }

    suspend fun disallow(numberKey: String) {
        // This takes the stored key, not the raw number.
        dao.disallow(numberKey)
    }

    suspend fun setEnabled(enabled: Boolean): Preferences = settings.setCallFilter(enabled)

    /**
     * 3 * 60 * 1000 = 180 000 ms. 30 days = 2 592 000 000 ms, which needs a Long because it
     * exceeds Int.MAX_VALUE.
     */
    companion object {
        /** A caller that rings again inside this window is let through. */
        const val REPEAT_WINDOW_MS = 3 * 60 * 1000L
        private const val KEEP_LOG_MS = 30L * 24 * 60 * 60 * 1000   // a month of history
    }
}
