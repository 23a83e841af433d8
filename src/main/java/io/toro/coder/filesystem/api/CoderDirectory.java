/*
 * A folder in a resource tree: the getters hand out the lists of child folders and files directly,
 * so callers build the tree by adding to them.
 */
package io.toro.coder.filesystem.api;

import java.util.ArrayList;
import java.util.List;

public class CoderDirectory extends CoderResource {

  private final List<CoderDirectory> directories = new ArrayList<>();
  private final List<CoderFile> files = new ArrayList<>();
  private String type;

  /**
   * Leaves name, location and type null.
   */
  CoderDirectory() {
  }

  public CoderDirectory(String name, String location) {
    super(name, location);
  }

  public List<CoderDirectory> getDirectories() {
    return directories;
  }

  public List<CoderFile> getFiles() {
    return files;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
