/*
 * Builds the scheme, host and port of an OkHttp URL, dropping the path and query.
 */
package com.pelnorio.store.extensions

import okhttp3.HttpUrl

fun HttpUrl.baseUrl(): String {
    val urlStringBuilder = StringBuilder()
    urlStringBuilder.append("$scheme://$host")
    if(port > 0)
        urlStringBuilder.append(":$port")
    return urlStringBuilder.toString()
}
