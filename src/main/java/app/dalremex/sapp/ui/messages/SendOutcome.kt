package app.dalremex.sapp.ui.messages

/** Result of trying to send a reply. */
enum class SendOutcome {
    /**
     * Carried in [ReplyStep.Done] together with the reply text.
     */
    SENT,
    PENDING,
    NO_NETWORK,
    FAILED,
    NEEDS_WHATSAPP,
}
