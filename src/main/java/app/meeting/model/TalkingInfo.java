/*
 * Immutable record of a talking flag plus a start time and an end time, both longs. The mask
 * constructor substitutes the defaults false, Long.MAX_VALUE and 0 for chosen arguments. The
 * no-argument constructor applies all three defaults.
 */
package app.meeting.model;

import hash.LongHashUtils;

public final class TalkingInfo {
  private final boolean isTalking;
  private final long talkingEndTime;
  private final long talkingStartTime;

  public TalkingInfo(boolean isTalking, long talkingStartTime, long talkingEndTime, int defaultsMask) {
    // Each set bit of defaultsMask replaces the matching argument with its default value.
    isTalking = (defaultsMask & 1) != 0 ? false : isTalking;
    // The default start is Long.MAX_VALUE, not 0, so an unset start compares greater than any real
    // time value.
    talkingStartTime = (defaultsMask & 2) != 0 ? Long.MAX_VALUE : talkingStartTime;
    talkingEndTime = (defaultsMask & 4) != 0 ? 0 : talkingEndTime;
    this.isTalking = isTalking;
    this.talkingStartTime = talkingStartTime;
    this.talkingEndTime = talkingEndTime;
  }

  public final long getTalkingEndTime() {
    return this.talkingEndTime;
  }

  public final long getTalkingStartTime() {
    return this.talkingStartTime;
  }

  public final boolean isTalking() {
    return this.isTalking;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TalkingInfo)) {
      return false;
    }
    TalkingInfo talkingInfo = (TalkingInfo) other;
    if (this.isTalking != talkingInfo.isTalking) {
      return false;
    }
    if (this.talkingStartTime != talkingInfo.talkingStartTime) {
      return false;
    }
    return this.talkingEndTime == talkingInfo.talkingEndTime;
  }

  @Override
  public int hashCode() {
    int result = (this.isTalking ? 1 : 0) * 31;
    // LongHashUtils.combineHash receives the start time, the running result and 31. The end time's
    // Long.hashCode is then added to what it returns.
    int combined = LongHashUtils.combineHash(this.talkingStartTime, result, 31);
    return Long.hashCode(this.talkingEndTime) + combined;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("TalkingInfo(isTalking=");
    builder.append(this.isTalking);
    builder.append(", talkingStartTime=");
    builder.append(this.talkingStartTime);
    builder.append(", talkingEndTime=");
    builder.append(this.talkingEndTime);
    builder.append(')');
    return builder.toString();
  }

  public TalkingInfo() {
    // The 0 start argument is discarded: mask 7 sets all three bits, giving isTalking false, start
    // Long.MAX_VALUE and end 0.
    this(false, 0, 0, 7);
  }
}
