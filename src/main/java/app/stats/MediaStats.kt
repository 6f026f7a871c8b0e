package app.stats

import com.google.gson.annotations.SerializedName as b_2

/**
 * Stats for one collection period, with start and end timestamps, the reporting interval and one
 * entry per item.
 */
data class MediaStats(
  @b_2("start") val start: Long, // when stats collection started
  @b_2("end") val end: Long, // when stats collection ended
  @b_2("interval") val interval: Long, // stats reporting interval
  @b_2("items") val items: List<MediaStatsItem>
)
