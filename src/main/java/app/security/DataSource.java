/*
 * Abstract, closeable source of bytes that has a total size and opens streams over an offset and a
 * length.
 */
package app.security;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public abstract class DataSource implements Closeable {

  public abstract long size();

  protected abstract InputStream openStream(long offset, long size) throws IOException;
}
