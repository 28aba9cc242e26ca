/*
 * Holds the applied filter selection, which starts empty and survives recreation through
 * MovieFilterSelectionSaver's string list.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberAppliedMovieFilter(): MutableState<MovieFilterSelection> =
    rememberSaveable(stateSaver = MovieFilterSelectionSaver) { mutableStateOf(MovieFilterSelection()) }
