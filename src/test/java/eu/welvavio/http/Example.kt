package eu.welvavio.http

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking

// Fetches the URL given as the first argument and prints the status and the body.
fun main(args: Array<String>) = runBlocking {
    val client = createClient()
    val response = client.get(args[0])
    println(response.status)
    println(response.bodyAsText())
    client.close()
}
