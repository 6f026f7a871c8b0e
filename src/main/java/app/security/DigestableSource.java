/*
 * A byte region with a size whose ranges can be fed into several MessageDigests in one call.
 */
package app.security;

import java.io.IOException;
import java.security.MessageDigest;

interface DigestableSource {
  long size();

  void updateDigests(MessageDigest[] digests, long offset, int size) throws IOException;
}
