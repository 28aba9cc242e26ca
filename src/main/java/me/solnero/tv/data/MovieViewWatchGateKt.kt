/*
 * Default watch time the gate needs, thirty seconds in milliseconds.
 */
@file:JvmName("MovieViewWatchGateKt")

package me.solnero.tv.data

const val MOVIE_VIEW_MIN_WATCH_MS = 30_000L
