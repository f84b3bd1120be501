package net.zenmelor.core.net

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/** The JSON settings of the API: snake_case names, unknown keys ignored, nulls left out. */
@OptIn(ExperimentalSerializationApi::class)
object ApiJson {
    val lenient: Json = Json {
        namingStrategy = JsonNamingStrategy.SnakeCase
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
