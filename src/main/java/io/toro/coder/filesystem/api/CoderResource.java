/*
 * Base of files and folders: a name and a location, both settable, and a public clone.
 */
package io.toro.coder.filesystem.api;

public abstract class CoderResource implements Cloneable {

  private String name;
  private String location;

  protected CoderResource() {
  }

  protected CoderResource(String name, String location) {
    this.name = name;
    this.location = location;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  /**
   * Object.clone copies shallowly, so a cloned folder shares its child lists with the original.
   * The catch cannot be reached because this class implements Cloneable.
   */
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
