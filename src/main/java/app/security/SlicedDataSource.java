/*
 * A window onto another DataSource. start and end are clamped into the source's range, and opened
 * streams are shifted by start. For a 100-byte source with offset 90 and size 20, start is 90, end
 * is 100 and size() is 10.
 */
package app.security;

import java.io.IOException;
import java.io.InputStream;

public final class SlicedDataSource extends DataSource {

  private final DataSource source;
  private final long start;
  private final long end;

  public SlicedDataSource(DataSource source, long offset, long size) {
    this.source = source;
    this.start = clampOffset(offset);
    this.end = clampOffset(this.start + size);
  }

  private final long clampOffset(long offset) {
    if (offset < 0) {
      return 0L;
    } else if (offset > source.size()) {
      return source.size();
    } else {
      return offset;
    }
  }

  @Override
  public final long size() {
    return end - start;
  }

  @Override
  protected final InputStream openStream(long offset, long size) throws IOException {
    // The requested offset is relative to the slice start.
    long absoluteOffset = clampOffset(start + offset);
    long absoluteEnd = clampOffset(absoluteOffset + size);
    return source.openStream(absoluteOffset, absoluteEnd - absoluteOffset);
  }
  /**
   * Closing the slice leaves the underlying source open.
   */
  @Override
  public final void close() throws IOException {
  }
}
