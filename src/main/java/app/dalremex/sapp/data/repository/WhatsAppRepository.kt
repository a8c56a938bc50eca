package app.dalremex.sapp.data.repository

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import app.dalremex.sapp.data.db.ContactDao
import app.dalremex.sapp.data.db.MessageDao
import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.util.PhoneUtil
import app.dalremex.sapp.util.safeStart
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Mirrors WhatsApp chats into the database from their notifications and replies
 * through the quick-reply action of each chat's latest notification, see [reply].
 */
class WhatsAppRepository(
    private val context: Context,
    private val dao: MessageDao,
    private val contactDao: ContactDao,
    private val scope: CoroutineScope,
    // (conversation key, title, message, null)
    private val onNewIncoming: (String, String?, String, String?) -> Unit
) {
    companion object {
        // Regular WhatsApp and Business: either one is accepted.
        val PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

        // " (2)", " (1 Nachricht)" and the like are sometimes appended to conversation names
        private val countSuffix = Regex("""\s*\(\d+[^)]*\)\s*$""")

        /**
         * Trimming and lowercasing make "Anna " and "anna" share the key "wa:anna", so title
         * casing differences land in one conversation.
         */
        fun conversationKey(title: String): String =
            "wa:" + title.trim().lowercase()
    }

    // The latest reply action (with RemoteInput) and its package name per conversation key,
    // in memory only. If the PendingIntent has expired, send() throws
    // CanceledException and the entry is removed.
    private val replyActions = ConcurrentHashMap<String, Pair<Notification.Action, String>>()

    /**
     * Regular WhatsApp is checked before Business; any failure to look up a package counts as not
     * installed.
     */
    fun installedPackage(): String? = PACKAGES.firstOrNull {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** Takes the messages of a WhatsApp notification into the database. */
    fun onNotification(sbn: StatusBarNotification) {
        val notification = sbn.notification
        // Group summaries are ignored.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

        val style = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(notification)
        if (style == null) {
            // Without a messaging style, only notifications of the message category; title and
            // text then count as a single message.
            if (notification.category != Notification.CATEGORY_MESSAGE) return
        }

        val extras = notification.extras
        val rawTitle = (style?.conversationTitle
            ?: extras.getCharSequence(Notification.EXTRA_TITLE))
            ?.toString() ?: return
        // "Anna (2)" and "Team (1 Nachricht)" become "Anna" and "Team"; a title that is only a
        // suffix like "(3)" ends up empty and is dropped below.
        val title = rawTitle.replace(countSuffix, "").trim()
        if (title.isEmpty()) return

        val key = conversationKey(title)

        // The action with RemoteInput is kept so that reply() can answer through it later.
        notification.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
            ?.let { replyActions[key] = it to sbn.packageName }

        val isGroup = style?.isGroupConversation == true
        val self = style?.user?.name?.toString() // own name; messages from it count as our own

        data class Line(val sender: String?, val text: String, val time: Long)

        val lines: List<Line> = when {
            style != null -> style.messages.map { m ->
                Line(
                    sender = m.person?.name?.toString()?.takeIf { it != self },
                    text = m.text?.toString().orEmpty(),
                    time = m.timestamp
                )
            }
            else -> listOf(
                Line(
                    sender = title,
                    text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty(),
                    time = sbn.postTime
                )
            )
        }

        // The lines are built before launching, so the coroutine never reads the notification.
        scope.launch {
            val stored = dao.externalIds(MessageSource.WHATSAPP).toHashSet()
            for (line in lines) {
                if (line.text.isBlank()) continue
                // A message without a sender comes from us.
                val fromMe = line.sender == null
                // Replies sent through reply() are already stored locally; their echo is skipped.
                if (fromMe && dao.findLocalReply(
                        key, line.text, line.time - 180_000, line.time + 180_000
                    ) != null
                ) continue
                // A message reposted in a later notification yields the same externalId; one
                // already stored is skipped and not reported again.
                val entity = MessageEntity(
                    source = MessageSource.WHATSAPP,
                    externalId = "wa:$key:${line.time}:${line.text.hashCode()}",
                    conversationKey = key,
                    conversationName = title,
                    author = line.sender.takeIf { isGroup && !fromMe },
                    body = line.text,
                    timestamp = line.time,
                    isIncoming = !fromMe,
                    isRead = fromMe
                )
                if (!stored.add(entity.externalId)) continue
                val id = dao.insert(entity)
                // Only newly inserted incoming messages are reported.
                if (id != -1L && !fromMe) {
                    onNewIncoming(key, title, line.text, null)
                }
            }
        }
    }

    /** Replies through the stored quick-reply action and stores the reply locally.
     *  Returns false when no action is known or its PendingIntent has expired. */
    suspend fun reply(key: String, conversationName: String, text: String): Boolean {
        // The map is only in memory, so replying works only after a notification with a reply
        // action for this key has arrived in this process.
        val (action, _) = replyActions[key] ?: return false
        val remoteInputs = action.remoteInputs ?: return false

        val intent = Intent()
        val bundle = Bundle().apply {
            // The same text goes under every result key of the action.
            remoteInputs.forEach { putCharSequence(it.resultKey, text) }
        }
        RemoteInput.addResultsToIntent(remoteInputs, intent, bundle)

        return try {
            // The reply is stored only if send did not throw; on cancellation nothing is stored.
            action.actionIntent.send(context, 0, intent)
            dao.insert(
                MessageEntity(
                    source = MessageSource.WHATSAPP,
                    externalId = "local:${UUID.randomUUID()}",
                    conversationKey = key,
                    conversationName = conversationName,
                    body = text,
                    timestamp = System.currentTimeMillis(),
                    isIncoming = false,
                    isRead = true
                )
            )
            true
        } catch (_: PendingIntent.CanceledException) {
            // The expired action is dropped.
            replyActions.remove(key)
            false
        }
    }

    suspend fun open(conversationName: String): Boolean {
        val pkg = installedPackage() ?: return false
        // With the contact's known number, straight into the chat through wa.me; otherwise only the app starts.
        val phone = contactDao.getAll().firstOrNull {
            it.name.lowercase() == conversationName.lowercase()
        }?.let { PhoneUtil.internationalDigits(it.phone, context) }
        if (phone != null) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/$phone")
            ).setPackage(pkg)
            // If the wa.me link cannot be opened, fall through to launching the app.
            if (safeStart(context, intent)) return true
        }
        val fallback = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return safeStart(context, fallback)
    }
}
