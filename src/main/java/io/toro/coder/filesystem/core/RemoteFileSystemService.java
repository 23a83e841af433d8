/*
 * Carries out file system operations against remote Integrate instances over HTTP, where the first
 * segment of every location names the instance and the rest is the resource path. Each operation
 * builds a client through getHttpClient, which puts the command name and the remaining path into a
 * coder API URL for that instance, and then runs it through execute. execute waits on the
 * asynchronous response for at most requestTimeout seconds, and handleResponseStatus turns
 * failures into CoderFileSystemException codes. Paths ending in ".jsp" are sent without that
 * extension, with a fileExtension=jsp parameter added. requestTimeout is read from instance
 * preferences when the component is activated, and a listener keeps it current until deactivation.
 */
package io.toro.coder.filesystem.core;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.api.CoderFile;
import io.toro.coder.filesystem.api.CoderFileSystemException;
import io.toro.coder.filesystem.api.CoderResource;
import io.toro.coder.filesystem.api.FileSystemService;
import io.toro.coder.filesystem.api.IntegratePackage;
import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.coder.integrate.api.http.CoderHttpClient;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.http.CoderTypeReference;
import io.toro.coder.job.CoderJobRunner;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote file system (through Integrate coder API).
 *
 */
@Component
public class RemoteFileSystemService implements FileSystemService {

  /**
   * Preference node and key for the request timeout in seconds; init and handlePreferenceChanged
   * both fall back to 15 when the key is absent.
   */
  private static final String PREF_NODE = "io.toro.coder";
  private static final String PREF_REQUEST_TIMEOUT = "requestTimeout";
  /**
   * The anonymous subclass keeps the generic List<IntegratePackage> type, which a plain Class
   * cannot express, so getPackages can receive a typed list.
   */
  private static final CoderTypeReference<List<IntegratePackage>> INTEGRATE_PACKAGE_LIST =
      new CoderTypeReference<List<IntegratePackage>>() {};


  private static final Logger logger = LoggerFactory.getLogger(RemoteFileSystemService.class);

  // Toro Integrate API endpoints
  private static final String GET_PACKAGES = "getPackages";
  private static final String GET_FILES = "getFiles";
  private static final String SAVE_FILE = "saveFile";
  private static final String OPEN_FILE = "openFile";
  private static final String CREATE_DIRECTORY = "createDirectory";
  /**
   * moveResource and renameResource both send this command; renameResource only changes the last
   * path segment.
   */
  private static final String MOVE_RESOURCE = "moveFile";
  private static final String DELETE_RESOURCE = "deleteFile";

  // Always fix references
  private static final boolean FIX_REFERENCES_ENABLED = true;

  // http client service (OSGI service)
  @Reference
  private CoderHttpService httpService;


  /**
   * Seconds that execute waits on each response; it is overwritten by init and by preference
   * changes.
   */
  private long requestTimeout = 15;
  /**
   * Kept in a field because each method reference creates a new object, and dispose must remove
   * the same instance that init added.
   */
  private IEclipsePreferences.IPreferenceChangeListener prefListener;

  /**
   * Loads the current timeout before registering the listener, so later changes to the key are
   * picked up without a restart.
   */
  @Activate
  public void init() {
    logger.info("Initialized");
    requestTimeout = InstanceScope.INSTANCE.getNode(PREF_NODE).getLong(PREF_REQUEST_TIMEOUT, 15);
    prefListener = this::handlePreferenceChanged;
    InstanceScope.INSTANCE.getNode(PREF_NODE).addPreferenceChangeListener(prefListener);
  }

  @Deactivate
  public void dispose() {
    // Without this removal the preference node would keep calling into a deactivated component.
    InstanceScope.INSTANCE.getNode(PREF_NODE).removePreferenceChangeListener(prefListener);
  }

  @Override
  public List<IntegratePackage> getPackages(String location) throws CoderFileSystemException {
    // A null monitor means execute sets up no cancel watching and never marks anything canceled.
    return getPackages(location, null);
  }

  @Override
  public List<IntegratePackage> getPackages(String location, IProgressMonitor progressMonitor)
      throws CoderFileSystemException {
    // For "/dev", the client targets instance "dev" with command getPackages and an empty
    // remaining path.
    final CoderHttpClient httpClient = getHttpClient(GET_PACKAGES, location).get();
    return execute(httpClient, progressMonitor, INTEGRATE_PACKAGE_LIST);
  }

  @Override
  public CoderDirectory getResources(String location, boolean includeBinaryResources)
      throws CoderFileSystemException {
    return getResources(location, includeBinaryResources, null);
  }

  @Override
  public CoderDirectory getResources(String location, boolean includeBinaryResources, IProgressMonitor progressMonitor)
      throws CoderFileSystemException {
    // The root is the instance name, for example "dev" from "/dev/pkg/code", which gives rootPath
    // "/dev".
    final String root = getRoot(location);
    final String rootPath = "/" + root;

    CoderDirectory directory = null;
    // Only an exact match on the raw string takes the virtual-root branch; "/dev/" fails equals
    // and goes to getFiles instead.
    if (location.equals(rootPath)) {
      // root virtual folder
      directory = new CoderDirectory(root, location);
      // Sends one getFiles request per package, one after another; each goes through the else
      // branch, so its locations get the root prefix.
      final List<IntegratePackage> packages = getPackages(rootPath, progressMonitor);
      for (IntegratePackage pckge : packages) {
        // This overload passes false for includeBinaryResources.
        CoderDirectory packageDirectory = getResources(rootPath + "/" + pckge.getName(), progressMonitor);
        packageDirectory.setType("package");
        directory.getDirectories().add(packageDirectory);
      }
    } else {
      final CoderHttpClient httpClient = getHttpClient(GET_FILES, location).get();
      directory = execute(httpClient, progressMonitor, CoderDirectory.class);
      // Prefixes every location in the returned tree with "/root", so "pkg/code/A.groovy" becomes
      // "/dev/pkg/code/A.groovy", the same form these methods accept as input.
      updateLocation(directory, root);
    }
    return directory;
  }

  public CoderDirectory getResources(String location) throws CoderFileSystemException {
    return getResources(location, null);
  }

  @Override
  public CoderDirectory getResources(String location, IProgressMonitor progressMonitor) throws CoderFileSystemException {
    return getResources(location, false, progressMonitor);
  }

  @Override
  public void saveFile(CoderFile coderFile) throws CoderFileSystemException {
    saveFile(coderFile, null);
  }

  @Override
  public void saveFile(CoderFile coderFile, IProgressMonitor progressMonitor) throws CoderFileSystemException {
    String filePath = coderFile.getLocation();
    String targetFilePath = coderFile.getLocation();
    boolean jspFile = false;
    // For "/dev/pkg/web/index.jsp", the request path becomes "/dev/pkg/web/index", and the
    // extension travels as the fileExtension parameter added below.
    if ("jsp".equals(FilenameUtils.getExtension(filePath))) {
      jspFile = true;
      targetFilePath = targetFilePath.substring(0, filePath.length() - ".jsp".length());
    }

    final CoderHttpClient httpClient = getHttpClient(SAVE_FILE, targetFilePath).post().bodyByteArray(coderFile.getOutputStream());
    if (jspFile) {
      httpClient.url(url -> url.param("fileExtension", "jsp"));
    }

    SaveFileAPIResponse response = execute(httpClient, progressMonitor, SaveFileAPIResponse.class);
    // Size and last-modified are copied only when the server returned a FileInfo payload;
    // otherwise coderFile keeps its earlier values.
    if (response != null && response.getFileInfo() != null) {
      // update file metadata
      coderFile.setLastModified(response.getFileInfo().lastModified());
      coderFile.setSize(response.getFileInfo().size());
    }

  }

  @Override
  public CoderFile createFile(String path) throws CoderFileSystemException {
    return createFile(path, null);
  }

  @Override
  public CoderFile createFile(String path, IProgressMonitor monitor) throws CoderFileSystemException {
    // Always throws an unchecked UnsupportedOperationException rather than
    // CoderFileSystemException.
    throw new UnsupportedOperationException("File creation not supported yet, use CoderFileSystemService.saveFile instead");
  }

  @Override
  public CoderFile openFile(String filePath) throws CoderFileSystemException {
    return openFile(filePath, null);
  }

  @Override
  public CoderFile openFile(String path, IProgressMonitor progressMonitor) throws CoderFileSystemException {
    return openFile(path, false, progressMonitor);
  }

  @Override
  public CoderFile openFile(String path, boolean includeFileMetadata) throws CoderFileSystemException {
    return openFile(path, includeFileMetadata, null);
  }

  @Override
  public CoderFile openFile(String filePath, boolean includeFileMetadata, IProgressMonitor progressMonitor)
      throws CoderFileSystemException {
    String targetFilePath = filePath;
    boolean jspFile = false;
    if ("jsp".equals(FilenameUtils.getExtension(filePath))) {
      jspFile = true;
      targetFilePath = targetFilePath.substring(0, filePath.length() - ".jsp".length());
    }

    // Sets Accept to any type after the JSON default from getHttpClient, and the content is read
    // as a raw InputStream.
    final CoderHttpClient httpClient = getHttpClient(OPEN_FILE, targetFilePath).get()
        .header("Accept", "*/*");

    if (jspFile) {
      httpClient.url(url -> url.param("fileExtension", "jsp"));
    }

    final InputStream content = execute(httpClient, progressMonitor, InputStream.class);
    // The name, extension and base name come from the original filePath, so a ".jsp" file keeps
    // its extension here even though the request dropped it.
    final CoderFile file = new CoderFile(FilenameUtils.getName(filePath), FilenameUtils.getExtension(filePath), filePath,
        FilenameUtils.getBaseName(filePath));

    // The caller receives the open stream; no size or date is set on the returned file.
    file.setInputStream(content);
    return file;
  }

  @Override
  public CoderDirectory createDirectory(String directoryPath) throws CoderFileSystemException {
    return createDirectory(directoryPath, null);
  }

  @Override
  public CoderDirectory createDirectory(String directoryPath, IProgressMonitor progressMonitor)
      throws CoderFileSystemException {
    final CoderHttpClient httpClient = getHttpClient(CREATE_DIRECTORY, directoryPath).post();
    execute(httpClient, progressMonitor, Object.class);
    // The name is the base name, so "/dev/pkg/code" gives "code", and a segment with a dot, such
    // as "a.b", gives "a".
    return new CoderDirectory(FilenameUtils.getBaseName(directoryPath), directoryPath);
  }


  @Override
  public CoderResource moveResource(CoderResource resource, String destinationPath) throws CoderFileSystemException {
    return moveResource(resource, destinationPath, null);
  }

  @Override
  public CoderResource moveResource(CoderResource resource, String destinationPath, IProgressMonitor progressMonitor)
      throws CoderFileSystemException {
    // newLocation drops the instance segment, so "/dev/pkg/New.groovy" is sent as
    // "pkg/New.groovy", while the request path still carries the instance.
    String targetFilePath = resource.getLocation();
    boolean jspFile = false;
    if ("jsp".equals(FilenameUtils.getExtension(targetFilePath))) {
      jspFile = true;
      targetFilePath = targetFilePath.substring(0, targetFilePath.length() - ".jsp".length());
    }

    // remove Coder API leading segment
    // TODO: maybe destinationPath needs to be url-encoded ?
    final CoderHttpClient httpClient = getHttpClient(MOVE_RESOURCE, targetFilePath).post()
        .url(url -> url.param("fixReferences", FIX_REFERENCES_ENABLED)
                      .param("newLocation", new Path(destinationPath).removeFirstSegments(1).toString()));
    if (jspFile) {
      httpClient.url(url -> url.param("fileExtension", "jsp"));
    }
    execute(httpClient, progressMonitor, Object.class);

    // The clone keeps the source resource's other fields; only the location, which keeps the
    // instance prefix, and the last-segment name change.
    final CoderResource movedResource = (CoderResource) resource.clone();
    movedResource.setLocation(destinationPath);
    movedResource.setName(FilenameUtils.getName(movedResource.getLocation()));
    return movedResource;
  }

  @Override
  public void deleteResource(CoderResource resource) throws CoderFileSystemException {
    deleteResource(resource, null);
  }

  @Override
  public void deleteResource(CoderResource resource, IProgressMonitor progressMonitor) throws CoderFileSystemException {
    String targetFilePath = resource.getLocation();
    boolean jspFile = false;
    if ("jsp".equals(FilenameUtils.getExtension(targetFilePath))) {
      jspFile = true;
      targetFilePath = targetFilePath.substring(0, targetFilePath.length() - ".jsp".length());
    }

    final CoderHttpClient httpClient =
        getHttpClient(DELETE_RESOURCE, targetFilePath).delete().url(url -> url.param("ignoreReferences", true));

    if (jspFile) {
      httpClient.url(url -> url.param("fileExtension", "jsp"));
    }
    execute(httpClient, progressMonitor, Object.class);
  }

  @Override
  public CoderResource renameResource(CoderResource resource, String newName) throws CoderFileSystemException {
    return renameResource(resource, newName, null);
  }

  @Override
  public CoderResource renameResource(CoderResource resource, String newName, IProgressMonitor monitor)
      throws CoderFileSystemException {
    // getFullPath keeps the trailing separator, so "/dev/pkg/A.groovy" renamed to "B.groovy" moves
    // to "/dev/pkg/B.groovy" on the same instance.
    final String path = FilenameUtils.getFullPath(resource.getLocation());
    final String newLocation = path + newName;
    return moveResource(resource, newLocation, monitor);
  }

  /**
   * Convenience for creating an HTTP 'coder' client service from a resource location
   *
   */
  private CoderHttpClient getHttpClient(String command, String... paths) throws CoderFileSystemException {
    // Each path is appended with its leading slash removed, and the result is anchored at "/". The
    // varargs array is modified in place.
    IPath relativePath = new Path("/"); // with leading slash
    for (int i = 0; i < paths.length; i++) {
      if (paths[i].startsWith("/")) {
        paths[i] = paths[i].substring(1, paths[i].length());
      }
      relativePath = relativePath.append(paths[i]);
    }

    // A location of "" or "/" has no segments, so getResources("/") reaches getPackages("/") and
    // fails here with code 270.
    if (relativePath.segmentCount() < 1) {
      throw new CoderFileSystemException(
          String.format("Invalid location '%s', should be '/<integrate_instance_name>/path/to/resource'", relativePath.toString()),
          270);
    }

    // For "/dev/pkg/code", segment 0 "dev" selects the instance and "pkg/code" follows the command
    // in the URL.
    final String location = relativePath.removeFirstSegments(1).toString();
    // Any failure while building the client is wrapped with code 270, the same code used for a
    // malformed location.
    try {
      // create http client
      return httpService.from(relativePath.segment(0)).acceptJSON().url(url -> url.withCoderApi().paths(command, location));
    } catch (Exception ex) {
      // wrap exceptions
      throw new CoderFileSystemException(ex, 270);
    }
  }

  /**
   * Execute an HTTP request asynchronously and return response.
   *
   */
  private <T> T execute(final CoderHttpClient httpClient, final IProgressMonitor monitor, final Class<T> payloadType)
      throws CoderFileSystemException {

    // The request starts at once through executeAsync; the overloads differ only in how the
    // payload type is described.
    return execute(httpClient, monitor, httpClient.executeAsync(payloadType));
  }

  /**
   * Execute an HTTP request asynchronously and return response.
   *
   */
  private <T> T execute(final CoderHttpClient httpClient, final IProgressMonitor monitor,
      final CoderTypeReference<T> payloadType) throws CoderFileSystemException {

    return execute(httpClient, monitor, httpClient.executeAsync(payloadType));
  }

  /**
   * Execute an HTTP request asynchronously and return response.
   *
   */
  private <T> T execute(final CoderHttpClient httpClient, final IProgressMonitor monitor,
      final CompletableFuture<CoderHttpResponse<T>> completableFuture) throws CoderFileSystemException {

    // periodically check if cancel was required
    if (monitor != null) {
      // Without a monitor, nothing watches for cancellation and only the timeout ends the wait.
      CoderJobRunner.getInstance().checkMonitorCanceled(monitor, completableFuture, 500l);
    }

    // get blocks the calling thread; with the default of 15 it gives up after 15 seconds with a
    // TimeoutException.
    try {
      // timeout after 'requestTimeout' seconds
      final CoderHttpResponse<T> response = completableFuture.get(requestTimeout, TimeUnit.SECONDS);
      handleResponseStatus(httpClient, response);
      return response.getContent();
    } catch (InterruptedException | ExecutionException ex) {
      // Interruptions and failed futures both map to code 566 and mark the monitor canceled, so a
      // job that checks the monitor stops too.
      final String message = "Request to '" + httpClient.getUrl() + "' interrupted";
      if (monitor != null) {
        monitor.setCanceled(true);
      }
      logger.error(message, ex);
      throw new CoderFileSystemException(message, ex, 566);
    } catch (TimeoutException ex) {
      if (monitor != null) {
        monitor.setCanceled(true);
      }
      // A timeout is reported the same way, with code 566 and the monitor marked canceled, but
      // with "timeout" in the message.
      final String message = "Request to '" + httpClient.getUrl() + "' timeout";
      logger.error(message, ex);
      throw new CoderFileSystemException(message, ex, 566);
    }
  }

  private void handleResponseStatus(CoderHttpClient httpClient, CoderHttpResponse<?> response) throws CoderFileSystemException {
    // A null response raises nothing here.
    if (response == null) {
      return;
    }

    // Status -1 is checked first and reported as a connection failure to the URL's host, with the
    // response's cause attached.
    if (response.getStatus() == -1) {
      throw new CoderFileSystemException(
          String.format("Could not connect to TORO Integrate instance '%s'", httpClient.getUrl().getHost()), response.getCause(),
          566);
    }

    // An API-level error fails even with status 200, because this check runs before the status
    // check, and the server's log messages go into the message.
    if (response.getContent() instanceof APIResponse) {
      final APIResponse apiResponse = (APIResponse) response.getContent();
      if (apiResponse.isError()) {
        throw new CoderFileSystemException(String.format("Request to '%s' failed, %s", httpClient.getUrl(), apiResponse.getLogMessages()), 566);
      }
    }

    // The status checks run in this order: 404 gives 269, 401 or 403 gives 280, and any other
    // non-200 status, such as 500, gives 566 with the status and its message.
    if (response.getStatus() != 200) {
      if (response.getStatus() == 404) {
        // Not found ...
        // TODO: how to differentiate Integrate instance not found vs resource not found ?
        // check for specific message ?
        throw new CoderFileSystemException(String.format("Resource '%s' not found.", httpClient.getUrl().toString()),
            269);
      } else if (response.getStatus() == 401 || response.getStatus() == 403) {
        // Unauthorized or Forbidden
        throw new CoderFileSystemException(String.format("Unauthorized to access '%s'", httpClient.getUrl()), response.getCause(),
            280);
      }
      throw new CoderFileSystemException(String
          .format("Request to '%s' failed, response status is %s, %s", httpClient.getUrl(), response.getStatus(), response.getStatusMessage()),
          566);
    }
  }

  /**
   * Walks the tree depth-first and changes each resource's location in place; the directory and
   * every descendant file and directory get the prefix.
   */
  private void updateLocation(CoderResource resource, String root) {
    prefixRoot(resource, root);
    if (resource instanceof CoderDirectory) {
      final CoderDirectory directory = (CoderDirectory) resource;
      directory.getDirectories().forEach(childDir -> updateLocation(childDir, root));
      directory.getFiles().forEach(childFile -> updateLocation(childFile, root));
    }
  }

  private void prefixRoot(CoderResource resource, String root) {
    final IPath location = new Path(resource.getLocation());
    // makeAbsolute and append join "dev" and "/pkg/x" into "/dev/pkg/x" without a doubled
    // separator.
    resource.setLocation(new Path(root).makeAbsolute().append(location).toString());
  }

  /**
   * Returns "" when there is no segment, for example for "/".
   */
  private String getRoot(String location) {
    final IPath path = new Path(location);
    if (path.segmentCount() > 0) {
      return path.segment(0);
    }
    return "";
  }

  /**
   * Reacts only to the timeout key and rereads it from the node, so a removed key resets the
   * timeout to 15.
   */
  private void handlePreferenceChanged(IEclipsePreferences.PreferenceChangeEvent event) {
    if (PREF_REQUEST_TIMEOUT.equals(event.getKey())) {
      requestTimeout = InstanceScope.INSTANCE.getNode(PREF_NODE).getLong(PREF_REQUEST_TIMEOUT, 15);
    }
  }
}
