/*
 * A file in a resource tree, with its name parts, size and modification time. Content comes in on
 * an input stream that is set after a read, and goes out through a byte buffer the file owns,
 * which callers fill before a save.
 */
package io.toro.coder.filesystem.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CoderFile extends CoderResource {

  private String extension;
  private String baseName;
  private long lastModified;
  private long size;
  private InputStream inputStream;
  /**
   * Created once per file and never replaced, so writes add up across calls; nothing in this class
   * clears it.
   */
  private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

  CoderFile() {
  }

  /**
   * Size and modification time stay 0, and the input stream stays null, until their setters are
   * called.
   */
  public CoderFile(String name, String extension, String location, String baseName) {
    super(name, location);
    this.extension = extension;
    this.baseName = baseName;
  }

  public String getExtension() {
    return extension;
  }

  public String getBaseName() {
    return baseName;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  /**
   * The content read by openFile.
   */
  public InputStream getInputStream() {
    return inputStream;
  }

  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * Where a caller writes the content that saveFile sends.
   */
  public ByteArrayOutputStream getOutputStream() {
    return outputStream;
  }
}
