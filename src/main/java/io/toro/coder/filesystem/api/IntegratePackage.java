/*
 * A package of an instance, known only by its name.
 */
package io.toro.coder.filesystem.api;

public class IntegratePackage {

  private String name;

  public String getName() {
    return name;
  }
}
