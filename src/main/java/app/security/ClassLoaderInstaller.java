/*
 * Declares two operations that add dex files to a given class loader, one reporting success.
 */
package app.security;

import java.io.File;
import java.util.Set;

public interface ClassLoaderInstaller {
  boolean patchDexFiles(ClassLoader classLoader, File baseDex, File patchDexDir, boolean visibleByDefault);

  void injectDexFiles(ClassLoader classLoader, Set<File> files);
}
