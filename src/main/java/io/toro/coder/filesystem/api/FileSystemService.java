/*
 * Operations on the packages, folders and files of a named server instance, each offered with and
 * without an Eclipse progress monitor. Every operation reports failure as a
 * CoderFileSystemException, and callers tell cases apart by its code; the tests expect 270, for
 * example, when the location names no instance that has a URL.
 */
package io.toro.coder.filesystem.api;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * File jobs on the resources of a server instance; a location has the form
 * "/&lt;instance&gt;/package/path/to/resource".
 */
public interface FileSystemService {

  /**
   * The location is only the instance, as in "/dev"; the tests expect one entry for each top-level
   * folder of that instance.
   */
  List<IntegratePackage> getPackages(String location) throws CoderFileSystemException;

  List<IntegratePackage> getPackages(String location, IProgressMonitor progressMonitor) throws CoderFileSystemException;

  /**
   * The locations in the returned tree are full instance paths, which openFile accepts unchanged.
   */
  CoderDirectory getResources(String location, boolean includeBinaryResources) throws CoderFileSystemException;

  CoderDirectory getResources(String location, boolean includeBinaryResources, IProgressMonitor progressMonitor)
      throws CoderFileSystemException;

  CoderDirectory getResources(String location, IProgressMonitor progressMonitor) throws CoderFileSystemException;

  /**
   * In the tests, the size and modification time of the passed file are updated from the server's
   * reply.
   */
  void saveFile(CoderFile coderFile) throws CoderFileSystemException;

  void saveFile(CoderFile coderFile, IProgressMonitor progressMonitor) throws CoderFileSystemException;

  CoderFile createFile(String path) throws CoderFileSystemException;

  CoderFile createFile(String path, IProgressMonitor monitor) throws CoderFileSystemException;

  /**
   * In the tests, a path that the server reports missing fails with code 269.
   */
  CoderFile openFile(String filePath) throws CoderFileSystemException;

  CoderFile openFile(String path, IProgressMonitor progressMonitor) throws CoderFileSystemException;

  CoderFile openFile(String path, boolean includeFileMetadata) throws CoderFileSystemException;

  CoderFile openFile(String filePath, boolean includeFileMetadata, IProgressMonitor progressMonitor)
      throws CoderFileSystemException;

  CoderDirectory createDirectory(String directoryPath) throws CoderFileSystemException;

  CoderDirectory createDirectory(String directoryPath, IProgressMonitor progressMonitor) throws CoderFileSystemException;

  /**
   * The tests expect a new resource at the destination while the passed one keeps its old
   * location, so callers should continue with the returned object.
   */
  CoderResource moveResource(CoderResource resource, String destinationPath) throws CoderFileSystemException;

  CoderResource moveResource(CoderResource resource, String destinationPath, IProgressMonitor progressMonitor)
      throws CoderFileSystemException;

  void deleteResource(CoderResource resource) throws CoderFileSystemException;

  void deleteResource(CoderResource resource, IProgressMonitor progressMonitor) throws CoderFileSystemException;

  /**
   * The new name replaces only the last segment of the location, so the resource stays in its
   * folder.
   */
  CoderResource renameResource(CoderResource resource, String newName) throws CoderFileSystemException;

  CoderResource renameResource(CoderResource resource, String newName, IProgressMonitor monitor)
      throws CoderFileSystemException;
}
