/*
 * Checks MovieFilterScreen at 960x540 dp. Picking a category and a year narrows the grid only
 * after the apply button is pressed, and scrolling to the grid's end fetches the next page until
 * all twelve movies are shown. Every test starts from the screen that show composes.
 */
package me.solnero.tv.ui

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp")
class MovieFilterScreenTest : StubbedScreen() {
    @Before fun show() {
        compose.setContent { SolneRoTheme { MovieFilterScreen(onBack = {}, onOpenMovie = {}, onPlay = {}, favorites = emptyList(), onToggleFavorite = {}) } }
        // The stub's twelve movies, newest update first, nine to a page.
        waitForText("Chú Mèo Đi Ngao Du")
    }

    @Test
    fun aCategoryAndAYearListOnlyTheirMoviesOnceApplied() {
        waitForText("Hành Động")
        compose.onNodeWithText("Hành Động").performClick()
        compose.onNodeWithText("2023").performScrollTo().performClick()
        // Before applying, a movie outside the chosen filters is still listed, so choosing chips
        // alone does not filter the grid.
        compose.onNodeWithText("Bão Cát Phương Nam").assertExists()
        compose.onNodeWithText("Áp dụng").performScrollTo().performClick()
        waitForText("Đã hiển thị tất cả 1 phim")
        compose.onNodeWithText("Thành Phố Trong Gương").assertExists()
        compose.onNodeWithText("Bão Cát Phương Nam").assertDoesNotExist()
        compose.onNodeWithText("Bếp Lửa Nửa Đêm").assertDoesNotExist()
    }

    @Test
    fun reachingTheEndOfTheGridLoadsTheNextPage() {
        compose.onNodeWithText("Người Giữ Chìa Khóa Gió").assertDoesNotExist()
        // With nine movies to a page, index 9 is the first item past the first page; scrolling
        // there must fetch the next page.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
        waitForText("Người Giữ Chìa Khóa Gió")
        // Index 12 comes after the twelfth movie, and there the end line must report all 12.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(12)
        compose.onNodeWithText("Đã hiển thị tất cả 12 phim").assertExists()
    }
}
