/*
 * Four fixed constants; declaration order sets their ordinal values.
 */
package me.solnero.tv.ui

enum class HomeFirstRail {
    TOP_TODAY,
    CONTINUE_WATCHING,
    FAVORITES,
    SECTIONS,
}
