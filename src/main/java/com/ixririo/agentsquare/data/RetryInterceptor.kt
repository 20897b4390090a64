/*
 * Retries a request whose call fails with an IOException that isRetryable judges transient,
 * sleeping on the calling thread between attempts, and rethrows any other failure or the last
 * failed attempt unchanged.
 */
package com.ixririo.agentsquare.data

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.UnknownHostException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp 应用层拦截器：对可重试的 [IOException]（socket/EOF/连接中止等）按指数退避重试。
 */
class RetryInterceptor(
    private val maxRetries: Int = 2,
    private val initialBackoffMs: Long = 300L,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Counts the retries done so far; with maxRetries 2 the request is sent at most three
        // times.
        var attempt = 0
        while (true) {
            try {
                return chain.proceed(chain.request())
            } catch (e: IOException) {
                if (!isRetryable(e) || attempt >= maxRetries) throw e
                // The delay doubles on each retry: with the 300 ms default the waits are 300 ms,
                // then 600 ms.
                val backoffMs = initialBackoffMs * (1L shl attempt)
                try {
                    Thread.sleep(backoffMs)
                } catch (ie: InterruptedException) {
                    // Restores the thread's interrupt flag and gives up by throwing the original
                    // IO error rather than the interrupt.
                    Thread.currentThread().interrupt()
                    throw e
                }
                attempt++
            }
        }
    }

    companion object {
        fun isRetryable(e: IOException): Boolean {
            var cur: Throwable? = e
            // Walks the cause chain, checking each level first by type and then by substrings of
            // its lowercased message, so a transient error wrapped inside another exception still
            // counts.
            while (cur != null) {
                if (cur is UnknownHostException) return true
                if (cur is SocketException) return true
                if (cur is EOFException) return true
                val msg = cur.message?.lowercase().orEmpty()
                if (
                    "software caused connection abort" in msg ||
                    "connection abort" in msg ||
                    "connection reset" in msg ||
                    "unexpected end of stream" in msg ||
                    "unexpected eof" in msg ||
                    "failed to connect" in msg ||
                    "broken pipe" in msg
                ) {
                    return true
                }
                cur = cur.cause
            }
            return false
        }
    }
}
