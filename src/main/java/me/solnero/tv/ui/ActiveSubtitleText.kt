/*
 * Maps a subtitle cue to its text for display, unchanged.
 */
package me.solnero.tv.ui

private object ActiveSubtitleText : Function1<SubtitleCue, CharSequence> {
    override fun invoke(cue: SubtitleCue): CharSequence = cue.text
}
