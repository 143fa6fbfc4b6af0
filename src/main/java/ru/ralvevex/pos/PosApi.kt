package ru.ralvevex.pos

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

// Human-readable labels for role values.

val roles = mapOf("admin" to "Администратор", "waiter" to "Официант", "bar" to "Бар", "cook" to "Повар", "warehouse" to "Склад")

// Shared OkHttp client: redirects and retries are disabled, calls time out
// after 12 seconds.
val http: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
    .callTimeout(12, TimeUnit.SECONDS).build()

// Decodes an API value without accepting silent defaults.
fun decodePaymentRequest(row: JSONObject) = PaymentRequest(
    row.getString("id"),
    row.getLong("order_id"),
    row.getString("state"),
    row.getString("title"),
    row.getBoolean("ready"),
    row.getString("amount"),
)
