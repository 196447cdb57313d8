package com.Renrivo.android.helpers

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * A Volley request that sends a JSON object and takes a JSON array as the answer (an empty body
 * counts as an empty array).
 */
open class CustomJsonRequest(
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONArray>,
    errorListener: Response.ErrorListener
) : JsonRequest<JSONArray>(method, url, body?.toString(), listener, errorListener) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray> {
        return try {
            val json = String(response.data ?: ByteArray(0),
                Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)))
            Response.success(if (json.isBlank()) JSONArray() else JSONArray(json), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }

    companion object {
        private const val PROTOCOL_CHARSET = "utf-8"
    }
}
