/*
 * Lists the three targets that initial focus can start on.
 */
package me.solnero.tv.ui

enum class DetailInitialFocusTarget { EPISODE, SERVER, BACK }
