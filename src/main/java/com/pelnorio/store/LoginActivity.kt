package com.pelnorio.store

/**
 * Request code that identifies the result of the secure request.
 */
const val SECURE_REQUEST_CODE = 1
