/*
 * Function object that maps a subtitle cue to its text.
 */
package me.solnero.tv.ui

internal object SubtitleCueTextSelector : (SubtitleCue) -> CharSequence {
    override fun invoke(cue: SubtitleCue): CharSequence = cue.text
}
