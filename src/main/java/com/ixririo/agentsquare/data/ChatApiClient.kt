/*
 * Sends one system message and one user message to a chat-completions endpoint over OkHttp and
 * returns the reply text as a Result. Both public methods go through call, which checks the
 * settings, builds the JSON body and request on Dispatchers.IO, and rejects non-2xx responses. It
 * then hands the open response to a reader lambda: complete parses one JSON document, while
 * completeStream reads chunks and feeds them through SseChatParser. Any thrown error becomes a
 * failed Result, except cancellation, which is rethrown so the caller's coroutine stops.
 */
package com.ixririo.agentsquare.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for an OpenAI-compatible `POST <baseUrl>/chat/completions`, with a system and a user message.
 * Every failure comes back as a failed [Result] with a message to show.
 */
class ChatApiClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(RetryInterceptor())
        .build(),
) {

    /** The whole reply at once. */
    suspend fun complete(
        settings: ApiSettings,
        systemPrompt: String,
        userPrompt: String,
    ): Result<String> = call(settings, systemPrompt, userPrompt, stream = false) { resp ->
        val body = resp.body?.string().orEmpty()
        // A blank body would otherwise reach JSONObject and fail with a parse error; checking
        // first gives the empty-reply message instead.
        if (body.isBlank()) throw IOException("空回复")
        // Only choices[0].message.content is read. A missing content field yields "", which call
        // then turns into the empty-reply failure. A missing choices array throws JSONException,
        // which runCatching captures.
        JSONObject(body).getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").optString("content", "")
    }

    /**
     * The reply streamed as SSE; [onToken] gets each piece as it arrives, on an IO thread.
     * Returns the whole reply.
     */
    suspend fun completeStream(
        settings: ApiSettings,
        systemPrompt: String,
        userPrompt: String,
        onToken: (String) -> Unit,
    ): Result<String> = call(settings, systemPrompt, userPrompt, stream = true) { resp ->
        val reader = resp.body?.charStream() ?: throw IOException("空回复")
        // pending keeps text that does not yet end in a full line, carried over between reads.
        // drain consumes the complete lines from it and leaves the remainder for the next chunk.
        val pending = StringBuilder()
        val reply = StringBuilder()
        val chars = CharArray(4096)
        while (true) {
            // The blocking read gives cancellation no other place to act, so it is checked before
            // each chunk through the CoroutineScope receiver that call supplies.
            ensureActive()
            // read returns -1 at end of stream. Otherwise it returns the count of chars filled,
            // and only that prefix of the buffer is turned into a String.
            val n = reader.read(chars)
            // A last line without its newline is flushed once the stream ends.
            val pieces = if (n < 0) SseChatParser.drain(pending, "\n") else SseChatParser.drain(pending, String(chars, 0, n))
            // Pieces are appended and forwarded in the same order, so the returned reply equals
            // the concatenation of everything onToken received.
            for (piece in pieces) {
                reply.append(piece)
                onToken(piece)
            }
            // The loop breaks only after the final drain, so a last unterminated line still
            // reaches onToken and the reply.
            if (n < 0) break
        }
        reply.toString()
    }

    /**
     * Shared request path: read turns the successful response into text. Exceptions inside
     * runCatching become failures, but a CancellationException is rethrown by onFailure.
     */
    private suspend fun call(
        settings: ApiSettings,
        systemPrompt: String,
        userPrompt: String,
        stream: Boolean,
        read: suspend CoroutineScope.(Response) -> String,
    ): Result<String> {
        // This is checked before switching threads, so incomplete settings fail immediately
        // without any network call.
        if (!ApiSettingsValidator.isReady(settings)) {
            return Result.failure(IllegalStateException("请先在设置中填写 Base URL、API Key 和模型"))
        }
        // execute() blocks the thread, so the whole request and the reading lambda run on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject()
                    .put("model", settings.model.trim())
                    .put("stream", stream)
                    .put("reasoning_effort", settings.reasoningEffort)
                    .put(
                        "messages",
                        JSONArray()
                            .put(JSONObject().put("role", "system").put("content", systemPrompt))
                            .put(JSONObject().put("role", "user").put("content", userPrompt)),
                    )
                val request = Request.Builder()
                    .url(settings.baseUrl.trim().trimEnd('/') + "/chat/completions")
                    .header("Authorization", "Bearer ${settings.apiKey.trim()}")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // use closes the response whether read returns normally or throws, including on
                // cancellation mid-stream.
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // The message carries the status code and at most 200 chars of the error
                        // body. trim removes the trailing space when the body is empty.
                        throw IOException("请求失败 (${resp.code}) ${resp.body?.string().orEmpty().take(200)}".trim())
                    }
                    // An empty reply counts as a failure in both modes, so a successful Result
                    // always holds non-empty text.
                    read(resp).ifEmpty { throw IOException("空回复") }
                }
            }.onFailure { if (it is CancellationException) throw it }
        }
    }
}
