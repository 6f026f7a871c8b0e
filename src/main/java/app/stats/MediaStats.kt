package app.stats

import com.google.gson.annotations.SerializedName

/**
 * Stats for one collection period, with start and end timestamps, the reporting interval and one
 * entry per item.
 */
data class MediaStats(
  @SerializedName("start") val start: Long, // when stats collection started
  @SerializedName("end") val end: Long, // when stats collection ended
  @SerializedName("interval") val interval: Long, // stats reporting interval
  @SerializedName("items") val items: List<MediaStatsItem>
)
