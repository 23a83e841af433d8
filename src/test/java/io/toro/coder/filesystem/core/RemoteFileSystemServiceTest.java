/*
 * Integration test of the FileSystemService registered in OsgiHost. It runs against a separate
 * Java process that serves a temporary folder over HTTP, plus two sockets owned by the test.
 * Instance URLs go into the "io.toro.coder" instance preferences before any test runs, and a port
 * that was bound and then closed gives an unreachable instance. Tests write only below "pkg" and
 * "other", which keeps the top-level folder list stable for the package checks.
 */
package io.toro.coder.filesystem.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.api.CoderFile;
import io.toro.coder.filesystem.api.CoderFileSystemException;
import io.toro.coder.filesystem.api.CoderResource;
import io.toro.coder.filesystem.api.FileSystemService;
import io.toro.coder.filesystem.api.IntegratePackage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.osgi.service.prefs.Preferences;

/**
 * Instances: "dev", the stand-in over a temporary folder; "silent" never answers; "replying"
 * answers with the status that ends the request's path; "down" has no server; "nourl" no URL.
 */
class RemoteFileSystemServiceTest {

  private static FileSystemService fs;
  private static Path folder;
  private static Process server;
  /**
   * Bound but never accepted: connections wait in the backlog, so a request connects and then
   * receives nothing.
   */
  private static ServerSocket silent;
  private static ServerSocket replying;

  @BeforeAll
  static void start() throws Exception {
    fs = OsgiHost.service(FileSystemService.class);
    folder = Files.createTempDirectory("served");
    write("pkg/code/A.groovy", "hi");
    write("pkg/web/index.jsp", "<p/>");
    Files.createDirectories(folder.resolve("other"));
    // Runs the server source with this JDK's java, port 0 for any free port, and the temporary
    // folder; its error output goes to this console.
    server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/RemoteServer.java", "0", folder.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Blocks until the server prints its port as its first output line, so no test request can
    // start before the server listens.
    final String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    silent = new ServerSocket(0);
    replying = new ServerSocket(0);
    // Never joined; the loop ends when stop closes replying and accept throws.
    new Thread(RemoteFileSystemServiceTest::replyWithStatus).start();
    final int down;
    // Binding port 0 and closing the socket at once gives a port that is very likely free, so a
    // connection to it is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      down = closed.getLocalPort();
    }
    // Uses the same node and key layout that CoderHttpServiceImpl reads; no key is written for
    // "nourl".
    final Preferences instances = InstanceScope.INSTANCE.getNode("io.toro.coder").node("instances");
    instances.put("dev", "http://localhost:" + port);
    instances.put("silent", "http://localhost:" + silent.getLocalPort());
    instances.put("replying", "http://localhost:" + replying.getLocalPort());
    instances.put("down", "http://localhost:" + down);
  }

  @AfterAll
  static void stop() throws IOException {
    server.destroy();
    silent.close();
    replying.close();
  }

  @Test
  void getPackagesListsTheTopLevelFolders() throws Exception {
    // Top-level folders come back in name order, and these two are the only ones because tests
    // write only below them.
    assertEquals(List.of("other", "pkg"), fs.getPackages("/dev").stream().map(IntegratePackage::getName).toList());
  }

  @Test
  void getResourcesListsThePackagesAndAFolderWhoseFilesOpenByTheirLocation() throws Exception {
    final CoderDirectory root = fs.getResources("/dev", false);
    assertEquals(List.of("other", "pkg"), root.getDirectories().stream().map(CoderResource::getName).toList());
    // Each top-level folder is tagged "package".
    assertEquals(List.of("package", "package"), root.getDirectories().stream().map(CoderDirectory::getType).toList());
    // Index 1 is "pkg", and its children include "code", which shows the tree goes deeper than one
    // level.
    assertTrue(root.getDirectories().get(1).getDirectories().stream().anyMatch(dir -> dir.getName().equals("code")));

    final CoderFile file = fs.getResources("/dev/pkg/code", false).getFiles().get(0);
    assertEquals("A.groovy", file.getName());
    assertEquals(2, file.getSize());
    // The location taken from the tree is the full instance path, which openFile accepts as it is.
    assertEquals("/dev/pkg/code/A.groovy", file.getLocation());
    assertEquals("hi", content(fs.openFile(file.getLocation())));
  }

  @Test
  void openFileReadsAFileAndAJspFile() throws Exception {
    assertEquals("hi", content(fs.openFile("/dev/pkg/code/A.groovy")));
    final CoderFile jsp = fs.openFile("/dev/pkg/web/index.jsp");
    assertEquals("index.jsp", jsp.getName());
    // A .jsp file comes back with its full name and content, like any other file.
    assertEquals("<p/>", content(jsp));
  }

  @Test
  void saveFileWritesTheContentAndTakesSizeAndTimeFromTheReply() throws Exception {
    // Nothing exists at this path yet; the server creates the missing pkg/save folder. The later
    // save to "/dev/pkg/save" targets that folder itself, so writing it fails.
    final CoderFile file = new CoderFile("new.txt", "txt", "/dev/pkg/save/new.txt", "new");
    file.getOutputStream().write("saved".getBytes());
    fs.saveFile(file);
    final Path saved = folder.resolve("pkg/save/new.txt");
    assertEquals("saved", Files.readString(saved));
    // 5 is the byte length of "saved"; size and time are copied back onto this same object, not
    // onto a new one.
    assertEquals(5, file.getSize());
    assertEquals(Files.getLastModifiedTime(saved).toMillis(), file.getLastModified());
    // a reply that flags an error fails the save
    assertCode(566, () -> fs.saveFile(new CoderFile("save", "", "/dev/pkg/save", "save")));
  }

  @Test
  void createDirectoryMakesTheFolder() throws Exception {
    // Parents are created too: pkg/made did not exist before this call.
    assertEquals("sub", fs.createDirectory("/dev/pkg/made/sub").getName());
    assertTrue(Files.isDirectory(folder.resolve("pkg/made/sub")));
  }

  @Test
  void moveResourceMovesTheFileAndReturnsACopyAtTheDestination() throws Exception {
    write("pkg/move/a.txt", "a");
    final CoderFile file = fs.openFile("/dev/pkg/move/a.txt");
    // moved is a separate object at the destination, while file keeps its old location.
    final CoderResource moved = fs.moveResource(file, "/dev/other/b.txt");
    assertEquals("/dev/other/b.txt", moved.getLocation());
    assertEquals("b.txt", moved.getName());
    assertEquals("/dev/pkg/move/a.txt", file.getLocation());
    assertEquals("a", Files.readString(folder.resolve("other/b.txt")));
    assertFalse(Files.exists(folder.resolve("pkg/move/a.txt")));
  }

  @Test
  void renameResourceRenamesInTheSameFolder() throws Exception {
    write("pkg/rename/a.txt", "r");
    // Renaming changes only the last segment, "a.txt" to "b.txt", and leaves the folder the same.
    assertEquals("/dev/pkg/rename/b.txt", fs.renameResource(fs.openFile("/dev/pkg/rename/a.txt"), "b.txt").getLocation());
    assertEquals("r", Files.readString(folder.resolve("pkg/rename/b.txt")));
  }

  @Test
  void deleteResourceDeletesAFolderWithItsContent() throws Exception {
    write("pkg/gone/sub/x.txt", "x");
    // Built by hand from a location alone; the delete removes everything beneath the folder.
    fs.deleteResource(new CoderDirectory("gone", "/dev/pkg/gone"));
    assertFalse(Files.exists(folder.resolve("pkg/gone")));
  }

  @Test
  void failuresGiveTheirCodes() {
    // A location with no instance segment gives 270, and so does an instance that has no URL.
    assertCode(270, () -> fs.getResources("/", false));
    assertCode(270, () -> fs.getPackages("/nourl"));
    // A refused connection gives 566, the same code as a server error or a timeout, so only the
    // message tells them apart.
    assertTrue(assertCode(566, () -> fs.getPackages("/down")).getMessage().startsWith("Could not connect"));
    // The server answers 404 for a missing file, and that becomes 269.
    assertCode(269, () -> fs.openFile("/dev/pkg/missing.txt"));
    // The replying socket answers with the last path segment as its status: 401 and 403 give 280,
    // and 500 gives 566.
    assertCode(280, () -> fs.openFile("/replying/401"));
    assertCode(280, () -> fs.openFile("/replying/403"));
    assertCode(566, () -> fs.openFile("/replying/500"));
  }

  @Test
  void requestTimeoutFollowsThePreferenceAndCancelsTheMonitor() throws Exception {
    final IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("io.toro.coder");
    // The elapsed-time check below shows that 1 means one second; finally removes the key so later
    // tests use the default.
    preferences.putLong("requestTimeout", 1);
    try {
      final NullProgressMonitor monitor = new NullProgressMonitor();
      final long start = System.nanoTime();
      assertCode(566, () -> fs.getPackages("/silent", monitor));
      // toSeconds truncates, so this passes for any elapsed time from 1.0 up to just under 2.0
      // seconds.
      assertEquals(1, TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start));
      // A timeout also marks the caller's monitor as canceled.
      assertTrue(monitor.isCanceled());
    } finally {
      preferences.remove("requestTimeout");
    }
  }

  @Test
  void cancelEndsAPendingRequestAndAFinishedOneIsNoLongerChecked() throws Exception {
    // Counts isCanceled calls, which is how the periodic check polls the monitor.
    final AtomicInteger checks = new AtomicInteger();
    final NullProgressMonitor monitor = new NullProgressMonitor() {
      @Override
      public boolean isCanceled() {
        checks.incrementAndGet();
        return super.isCanceled();
      }
    };
    fs.getPackages("/dev", monitor);
    Thread.sleep(100);
    // The count taken 100 ms after a finished call must not grow over the next 1100 ms, so polling
    // stops once the request's future completes.
    final int checksOfFinishedRequest = checks.get();
    Thread.sleep(1100);
    assertEquals(checksOfFinishedRequest, checks.get());

    // Cancels from another thread 300 ms in, while the request to silent is still waiting.
    CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> monitor.setCanceled(true));
    final long start = System.nanoTime();
    assertCode(566, () -> fs.getPackages("/silent", monitor));
    // a monitor canceled before the call ends it the same way
    assertCode(566, () -> fs.getPackages("/silent", monitor));
    // Both calls together stay under 2 seconds, so neither waited beyond the cancel.
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
  }

  /**
   * Fails unless the call throws CoderFileSystemException with exactly this code, and returns it
   * so the message can be checked.
   */
  private static CoderFileSystemException assertCode(int code, Executable call) {
    final CoderFileSystemException ex = assertThrows(CoderFileSystemException.class, call);
    assertEquals(code, ex.getCode());
    return ex;
  }

  private static String content(CoderFile file) throws IOException {
    // Decodes with the platform charset, which is enough for the ASCII contents these tests use.
    return new String(file.getInputStream().readAllBytes());
  }

  private static void write(String path, String content) throws IOException {
    // Parents are created first, so nested test paths need no other setup.
    Files.createDirectories(folder.resolve(path).getParent());
    Files.writeString(folder.resolve(path), content);
  }

  private static void replyWithStatus() {
    while (true) {
      try (Socket connection = replying.accept()) {
        final BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        // From a request line such as "GET /a/b/401 HTTP/1.1", takes the path and keeps what
        // follows its last "/", here "401".
        final String status = request.readLine().split(" ")[1].replaceAll(".*/", "");
        // Reads headers up to the blank line so the whole request is consumed before the reply.
        while (!request.readLine().isEmpty()) {
          // headers
        }
        // Content-Length 0 lets the client finish reading the reply without waiting for the
        // connection to close.
        connection.getOutputStream().write(("HTTP/1.1 " + status + " Status\r\nContent-Length: 0\r\n\r\n").getBytes());
      } catch (IOException ex) {
        // Thrown once stop closes replying, which ends this thread.
        return;
      }
    }
  }
}
