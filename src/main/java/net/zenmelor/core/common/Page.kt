package net.zenmelor.core.common

import kotlinx.serialization.Serializable

/** A body of the form `{"data": …}`. */
@Serializable data class DataEnvelope<T>(val data: T)

@Serializable data class OkResponse(val ok: Boolean = true, val message: String? = null)

@Serializable data class PageMeta(val currentPage: Int, val lastPage: Int, val perPage: Int, val total: Int)

/** One page of a list, with its position in [meta]. */
@Serializable
data class Page<T>(val data: List<T>, val meta: PageMeta) {
    val hasMore: Boolean get() = meta.currentPage < meta.lastPage
}
