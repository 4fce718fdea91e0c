package com.caldanex.scanner.config

/**
 * Server environment of the app API. HttpManager builds its client on apiBaseUrl and checks
 * response URLs against it for token errors.
 */
class EnvironmentConfig private constructor() {
    val apiBaseUrl: String = Api.API_URL

    companion object {
        val instance = EnvironmentConfig()
    }
}
