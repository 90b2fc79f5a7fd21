/*
 * Builds the protocol, host and any explicit port of a java.net.URL, dropping the path and query.
 */
package com.pelnorio.store.extensions

import java.net.URL

fun URL.baseUrl(): String {
    val urlStringBuilder = StringBuilder()
    urlStringBuilder.append("$protocol://$host")
    if(port > 0)
        urlStringBuilder.append(":$port")
    return urlStringBuilder.toString()
}
