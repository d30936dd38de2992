package eu.welvavio.http

/**
 * Timeouts are in milliseconds, each defaulting to 12 seconds; logs off.
 */
data class Configuration(
    val enableLogs: Boolean = false,
    val connectTimeoutMillis: Long = 12_000,
    val requestTimeoutMillis: Long = 12_000,
    val socketTimeoutMillis: Long = 12_000
)
