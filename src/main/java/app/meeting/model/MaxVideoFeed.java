/*
 * Immutable pair of a limit count and a flag saying whether that limit is reached. Equality and
 * hashing use both values.
 */
package app.meeting.model;

import text.TextUtils2;

public final class MaxVideoFeed {
  private final boolean isLimitReached;
  private final int limit;

  public MaxVideoFeed(boolean isLimitReached2, int limit2) {
    this.isLimitReached = isLimitReached2;
    this.limit = limit2;
  }

  public final int getLimit() {
    return this.limit;
  }

  public final boolean isLimitReached() {
    return this.isLimitReached;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MaxVideoFeed)) {
      return false;
    }
    MaxVideoFeed maxVideoFeed = (MaxVideoFeed) other;
    if (this.isLimitReached != maxVideoFeed.isLimitReached) {
      return false;
    }
    return this.limit == maxVideoFeed.limit;
  }

  @Override
  public int hashCode() {
    int result = (this.isLimitReached ? 1 : 0) * 31;
    // The hash is isLimitReached*31 + limit, so (true, 4) gives 35. A negative limit simply lowers
    // the sum.
    return Integer.hashCode(this.limit) + result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("MaxVideoFeed(isLimitReached=");
    builder.append(this.isLimitReached);
    builder.append(", limit=");
    // The builder, the limit and the closing parenthesis are passed to TextUtils2.appendAndClose,
    // and its result is returned.
    return TextUtils2.appendAndClose(builder, this.limit, ')');
  }
}
