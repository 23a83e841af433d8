// Stand-in for the remote server's own type, which can't be had here: only what this bundle reads
// of a saved file.
package io.toro.integrate.core.fs;

public record FileInfo(long lastModified, long size) {
}
