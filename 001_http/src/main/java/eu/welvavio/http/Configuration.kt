package eu.welvavio.http

/**
 * All three timeouts are in milliseconds, and each defaults to 12 seconds.
 */
data class Configuration(
    val enableLogs: Boolean = false,
    val enableSocket: Boolean = false,
    val connectTimeoutMillis: Long = 12000,
    val requestTimeoutMillis: Long = 12000,
    val socketTimeoutMillis: Long = 12000
)
