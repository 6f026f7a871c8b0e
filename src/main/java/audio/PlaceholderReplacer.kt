package audio

import kotlin.text.MatchResult

// Replaces a matched placeholder with its mapped value, or keeps it unchanged
internal class PlaceholderReplacer(
    private val mapper: EmojiMapper,
) : Function1<MatchResult, CharSequence> {
    /**
     * Keys are the whole matched text, so the pattern match must include any delimiters used in
     * the map.
     */
    override fun invoke(matchResult: MatchResult): CharSequence =
        mapper.emojiMap[matchResult.value] ?: matchResult.value
}
