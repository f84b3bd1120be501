package net.zenmelor.core.net

/** What went wrong with a call, with the text the screens show for it. */
sealed class ApiError {
    abstract val userMessage: String

    /** 401: the token is missing, expired or revoked. */
    data object Unauthorized : ApiError() {
        override val userMessage: String get() = "Your session ended. Sign in again."
    }

    /** 404. */
    data class NotFound(val message: String?) : ApiError() {
        override val userMessage: String get() = message ?: "Not found."
    }

    /** 422: [errors] by field (such as "lines.0.qty"); [itemId] names the item at fault. */
    data class Validation(
        val message: String,
        val errors: Map<String, List<String>>,
        val itemId: Long?,
    ) : ApiError() {
        override val userMessage: String get() = message
    }

    /** Any other status. */
    data class Server(val status: Int, val message: String?) : ApiError() {
        override val userMessage: String get() = message ?: "The server had a problem ($status)."
    }

    /** The server could not be reached. */
    data class Network(val cause: String?) : ApiError() {
        override val userMessage: String get() = "Can't reach the server. Check your connection."
    }
}

class ApiException(val error: ApiError) : Exception(error.userMessage)
