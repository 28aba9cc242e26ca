/*
 * Holds a separate draft filter selection with the same empty default and saver, kept apart from
 * the applied one.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberDraftMovieFilter(): MutableState<MovieFilterSelection> =
    rememberSaveable(stateSaver = MovieFilterSelectionSaver) { mutableStateOf(MovieFilterSelection()) }
