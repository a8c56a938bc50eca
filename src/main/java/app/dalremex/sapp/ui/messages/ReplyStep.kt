package app.dalremex.sapp.ui.messages

/** The steps of the conversation screen's reply flow. */
sealed interface ReplyStep {
    /**
     * Steps without data are objects; steps carrying reply text are data classes, so two steps
     * with the same text compare equal.
     */
    data object Choose : ReplyStep
    /** Picking one of the quick responses to send. */
    data object Quick : ReplyStep
    /** Asking the user to confirm the chosen quick response before sending. */
    data class ConfirmQuick(val text: String) : ReplyStep
    data object Write : ReplyStep
    /** A reply is being sent. */
    data object Sending : ReplyStep
    /** Dictation done; the user reviews [text] before sending. */
    data class Dictated(val text: String) : ReplyStep
    data class Info(val text: String) : ReplyStep
    /**
     * Keeps the reply text alongside its outcome.
     */
    data class Done(val outcome: SendOutcome, val text: String) : ReplyStep
}
