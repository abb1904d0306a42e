/*
 * Obtains a socket session from an HTTP API in two asynchronous steps: a GET to the session
 * endpoint extracts a CSRF token, then a POST with the cookie and that token returns the ticket
 * payload. Each outcome reaches onResult as Success or a Failure code. Only the missing-cookie
 * case is reported synchronously on the caller's thread; the rest arrive from OkHttp callbacks. A
 * CSRF_INVALID rejection triggers one fresh token fetch and one retried POST, tracked by
 * freshCsrfRetryUsed.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class NativeSocketTicketClient(
  private val httpClient: OkHttpClient,
  private val cookieHeader: (String) -> String?
) {
  private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

  fun mint(apiBaseUrl: String, onResult: (Result) -> Unit) {
    val sessionUrl = apiBaseUrl + NativeSocketTicketContract.SESSION_PATH
    val cookie = readCookie(sessionUrl)
    // With no cookie, no request is sent and the call fails immediately with SESSION_REQUIRED.
    if (cookie.isEmpty()) {
      onResult(Result.Failure(CODE_SESSION_REQUIRED))
      return
    }
    requestCsrfToken(sessionUrl, cookie) { csrf ->
      when (csrf) {
        is Csrf.Failed -> onResult(Result.Failure(csrf.code))
        is Csrf.Ready -> requestTicket(apiBaseUrl, cookie, csrf.token, false, onResult)
      }
    }
  }

  /**
   * Trims the provider's value; a null, a blank value or a thrown exception all become the empty
   * string.
   */
  private fun readCookie(url: String): String =
    runCatching { cookieHeader(url)?.trim().orEmpty() }.getOrDefault("")

  private fun requestCsrfToken(
    sessionUrl: String,
    cookie: String,
    onCsrf: (Csrf) -> Unit
  ) {
    val request = Request.Builder()
      .url(sessionUrl)
      .header("Cookie", cookie)
      .header("Accept", "application/json")
      .get()
      .build()
    // Transport errors such as timeouts or refused connections become NETWORK_ERROR.
    httpClient.newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, error: IOException) {
        onCsrf(Csrf.Failed(CODE_NETWORK))
      }

      override fun onResponse(call: Call, response: Response) {
        // Any exception while reading or parsing the body still yields exactly one onCsrf call,
        // with NETWORK_ERROR.
        onCsrf(runCatching {
          val body = response.body?.string().orEmpty()
          // The body is read once and passed to failureCode, since an OkHttp response body can be
          // consumed only once.
          if (!response.isSuccessful) Csrf.Failed(failureCode(response, body))
          else NativeSocketTicketContract.csrfToken(body)?.let(Csrf::Ready)
            ?: Csrf.Failed(CODE_PAYLOAD_INVALID)
        }.getOrElse { Csrf.Failed(CODE_NETWORK) })
      }
    })
  }

  private fun requestTicket(
    apiBaseUrl: String,
    cookie: String,
    csrfToken: String,
    freshCsrfRetryUsed: Boolean,
    onResult: (Result) -> Unit
  ) {
    val request = Request.Builder()
      .url(apiBaseUrl + NativeSocketTicketContract.TICKET_PATH)
      .header("Cookie", cookie)
      .header(NativeSocketTicketContract.CSRF_HEADER, csrfToken)
      .header("Accept", "application/json")
      .post(NativeSocketTicketContract.TICKET_REQUEST_BODY.toRequestBody(jsonMediaType))
      .build()
    httpClient.newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, error: IOException) {
        onResult(Result.Failure(CODE_NETWORK))
      }

      override fun onResponse(call: Call, response: Response) {
        // An unreadable body becomes empty, so a failed response then falls back to the
        // HTTP_<status> code.
        val body = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
        if (!response.isSuccessful) {
          val code = failureCode(response, body)
          // A rejected CSRF token is retried once with a freshly fetched token.
          if (code == CODE_CSRF_INVALID && !freshCsrfRetryUsed) {
            // Passing true makes a second CSRF_INVALID end as Failure instead of looping. If the
            // token refetch fails, the original CSRF_INVALID code is reported, not the refetch's
            // code.
            requestCsrfToken(apiBaseUrl + NativeSocketTicketContract.SESSION_PATH, cookie) { csrf ->
              when (csrf) {
                is Csrf.Failed -> onResult(Result.Failure(code))
                is Csrf.Ready -> requestTicket(apiBaseUrl, cookie, csrf.token, true, onResult)
              }
            }
          } else {
            onResult(Result.Failure(code))
          }
          return
        }
        // A successful response whose body can't be parsed into a session is reported as
        // TICKET_PAYLOAD_INVALID.
        val session = NativeSocketTicketContract.session(body)
        if (session == null) onResult(Result.Failure(CODE_PAYLOAD_INVALID))
        else onResult(Result.Success(session))
      }
    })
  }

  /**
   * Without a server error code, the HTTP status is used; for example, a 403 with no code in its
   * body gives HTTP_403.
   */
  private fun failureCode(response: Response, body: String? = null): String =
    NativeSocketTicketContract.errorCode(
      body ?: runCatching { response.body?.string().orEmpty() }.getOrDefault("")
    ).ifEmpty { "HTTP_${response.code}" }

  /**
   * Failure carries a constant below, a server error code, or HTTP_<status>.
   */
  sealed interface Result {
    data class Success(val session: NativeSocketSession) : Result
    data class Failure(val code: String) : Result
  }

  /**
   * Result of the CSRF fetch, kept private so callers only see Result.
   */
  private sealed interface Csrf {
    data class Ready(val token: String) : Csrf
    data class Failed(val code: String) : Csrf
  }

  companion object {
    /**
     * Compared with the server's error code to decide the one-time CSRF retry.
     */
    const val CODE_CSRF_INVALID = "CSRF_INVALID"
    const val CODE_IDENTITY_REQUIRED = "IDENTITY_REQUIRED"
    const val CODE_SESSION_REQUIRED = "SESSION_REQUIRED"
    const val CODE_NETWORK = "NETWORK_ERROR"
    const val CODE_PAYLOAD_INVALID = "TICKET_PAYLOAD_INVALID"
  }
}
