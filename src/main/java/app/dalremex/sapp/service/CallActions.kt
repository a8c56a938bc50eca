package app.dalremex.sapp.service

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony

import androidx.core.content.FileProvider

import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.repository.WhatsAppRepository
import app.dalremex.sapp.util.Perms
import app.dalremex.sapp.util.PhoneUtil
import app.dalremex.sapp.util.safeStart

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Actions that start calls and share photos with a contact. */
object CallActions {

    fun call(context: Context, number: String): Boolean {
        val uri = Uri.fromParts("tel", number, null)
        // CALL_PHONE places the call directly. Without it the dialer opens with the number filled
        // in.
        val action = if (Perms.granted(context, Manifest.permission.CALL_PHONE)) {
            Intent.ACTION_CALL
        } else {
            Intent.ACTION_DIAL
        }
        return safeStart(context, Intent(action, uri))
    }

    fun whatsAppPackage(context: Context): String? {
        for (pkg in WhatsAppRepository.PACKAGES) {
            // getPackageInfo throws when the package is absent. The first installed package in
            // PACKAGES wins.
            if (runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess) return pkg
        }
        return null
    }

    /**
     * WhatsApp video call to the given contact.
     *
     * Looks in ContactsContract for a row with WhatsApp's video-call MimeType
     * (`vnd.android.cursor.item/vnd.com.whatsapp.video.call`) whose
     * number matches that of [contact]; if there is one, opens it with WhatsApp.
     * Otherwise opens `wa.me/<number>` in WhatsApp. Returns `true` if something
     * was started, `false` if there is no WhatsApp or the number is unusable.
     */
    suspend fun whatsAppVideoCall(context: Context, contact: ContactEntity): Boolean {
        val pkg = whatsAppPackage(context) ?: return false
        val digits = PhoneUtil.internationalDigits(contact.phone, context) ?: return false

        val videoCallRowId = withContext(Dispatchers.IO) {
            // Without contacts permission the lookup is skipped and the code falls back to the
            // wa.me link.
            if (!Perms.contactsGranted(context)) return@withContext null
            runCatching {
                context.contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    arrayOf(ContactsContract.Data._ID, ContactsContract.Data.DATA1),
                    "${ContactsContract.Data.MIMETYPE} = ?",
                    arrayOf(WHATSAPP_VIDEO_MIME),
                    null,
                )?.use { cursor ->
                    var found: Long? = null
                    // Stops at the first matching row. The suffix match runs both ways, so a
                    // stored number with or without a country prefix still matches.
                    while (cursor.moveToNext() && found == null) {
                        val stored = cursor.getString(1).orEmpty()
                        // An empty stored number must be skipped, since every string ends with "".
                        val storedDigits = PhoneUtil.digits(stored)
                        // Loose comparison: the two numbers may match by suffix.
                        if (storedDigits.isNotEmpty() &&
                            (storedDigits.endsWith(digits) || digits.endsWith(storedDigits))
                        ) {
                            found = cursor.getLong(0)
                        }
                    }
                    found
                }
            }.getOrElse { null }
        }

        if (videoCallRowId != null) {
            val rowUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, videoCallRowId)
            val videoCall = Intent(Intent.ACTION_VIEW)
                .setDataAndType(rowUri, WHATSAPP_VIDEO_MIME)
                .setPackage(pkg)
            // If WhatsApp rejects the row URI, the code continues to the wa.me link instead of
            // failing.
            if (safeStart(context, videoCall)) return true
        }

        // No video-call row: open wa.me/<number> in WhatsApp.
        val chat = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits")).setPackage(pkg)
        return safeStart(context, chat)
    }

    /**
     * Shares [photo] with [contact] through the app's own FileProvider.
     *
     * With WhatsApp installed and a valid number it goes straight to that chat;
     * otherwise to the default SMS app, if there is one.
     */
    suspend fun sharePhoto(context: Context, photo: Uri, contact: ContactEntity): Boolean {
        val file = withContext(Dispatchers.IO) { copyToCache(context, photo) } ?: return false
        // The authority must match the FileProvider this app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val pkg = whatsAppPackage(context)
        val digits = PhoneUtil.internationalDigits(contact.phone, context)

        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
        if (pkg != null && digits != null) {
            // Targeted: WhatsApp opens that chat with the photo attached.
            share.putExtra("jid", "$digits@s.whatsapp.net").setPackage(pkg)
        } else {
            // No WhatsApp or no number: to the default SMS app, if there is one.
            share.putExtra("address", contact.phone).putExtra("sms_body", "")
            // With no default SMS app, no package is set and any ACTION_SEND handler may take it.
            Telephony.Sms.getDefaultSmsPackage(context)?.let(share::setPackage)
        }
        // Lets the receiving app read the content URI without storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return safeStart(context, share)
    }

    /** Copies the URI's content to cacheDir/share. Deletes the earlier files. */
    private fun copyToCache(context: Context, source: Uri): File? = runCatching {
        val dir = File(context.cacheDir, "share").apply {
            mkdirs()
            // Deleting earlier copies keeps a single file, so a URI from a previous share may
            // point to a missing file.
            listFiles()?.forEach { it.delete() }
        }
        val target = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(source)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        target
    }.getOrNull()

    private const val WHATSAPP_VIDEO_MIME = "vnd.android.cursor.item/vnd.com.whatsapp.video.call"
}
