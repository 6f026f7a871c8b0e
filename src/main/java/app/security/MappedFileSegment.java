/*
 * Exposes a fixed window of a file channel as a digestable source. When digests are requested, it
 * maps the asked-for range read-only and feeds the whole range to each supplied digest.
 */
package app.security;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

final class MappedFileSegment implements DigestableSource {

  private final FileChannel channel;
  private final long offset;
  private final long length;

  public MappedFileSegment(FileChannel channel, long offset, long length) {
    this.channel = channel;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public final long size() {
    return length;
  }

  @Override
  public final void updateDigests(MessageDigest[] digests, long offset, int length) throws IOException {
    // The offset argument is relative to this segment's start; for example, a segment at offset
    // 100 asked for offset 20 maps from file position 120.
    long position = this.offset + offset;
    MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, length);
    buffer.load();
    for (MessageDigest digest : digests) {
      // Rewind so every digest reads the whole mapped region; the cast keeps the Buffer.position signature.
      ((Buffer) buffer).position(0);
      digest.update(buffer);
    }
  }
}
