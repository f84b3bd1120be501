/*
 * Tests Pager against a fake fetch that runs in the test scope. Every requested page number is
 * recorded, and errors passed to the error callback are collected. advanceUntilIdle after each
 * call runs the load to completion before the state is read.
 */
package net.zenmelor.stock.ui

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import net.zenmelor.core.common.Page
import net.zenmelor.core.common.PageMeta
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PagerTest {
    private val errors = mutableListOf<ApiError>()
    private val fetched = mutableListOf<Int>()

    private fun page(n: Int, vararg ids: Int) = Page(ids.toList(), PageMeta(n, 2, 3, 5))

    private fun TestScope.pager(fetch: (Int) -> Page<Int>) =
        Pager<Int>(this, { errors += it }, { it }) { n -> fetched += n; fetch(n) }

    @Test
    fun appendsNextPageDroppingDuplicatesUntilTheEnd() = runTest {
        val p = pager { n -> if (n == 1) page(1, 1, 2, 3) else page(2, 3, 4, 5) }
        p.reload()
        advanceUntilIdle()
        assertEquals(listOf(1, 2, 3), p.state.value.items)
        assertFalse(p.state.value.endReached)

        p.loadMore()
        advanceUntilIdle()
        // Page two repeats 3, which appears once after the merge: 1, 2, 3 plus 3, 4, 5 gives 1 to
        // 5.
        assertEquals(listOf(1, 2, 3, 4, 5), p.state.value.items)
        assertTrue(p.state.value.endReached)

        p.loadMore()
        advanceUntilIdle()
        // The loadMore after the end fetched nothing, so only pages 1 and 2 were requested.
        assertEquals(listOf(1, 2), fetched)
    }

    @Test
    fun anErrorKeepsWhatWasShown() = runTest {
        val down = ApiError.Network("down")
        val p = pager { n -> if (n == 1) page(1, 1, 2, 3) else throw ApiException(down) }
        p.reload()
        advanceUntilIdle()
        p.loadMore()
        advanceUntilIdle()
        // A failed loadMore keeps the shown items and leaves state.error null, reporting the
        // failure through the callback instead.
        assertEquals(listOf(1, 2, 3), p.state.value.items)
        assertNull(p.state.value.error)
        assertFalse(p.state.value.loadingMore)
        assertEquals(listOf(down), errors)

        val empty = pager { throw ApiException(down) }
        empty.reload()
        advanceUntilIdle()
        // When the first load fails there is nothing to keep, so the error goes into state and the
        // callback is not called, leaving errors with one entry.
        assertEquals(down, empty.state.value.error)
        assertEquals(listOf(down), errors)
    }
}
