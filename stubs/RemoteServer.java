// Stand-in for the remote server, which can't be had here: serves the HTTP API that the bundle's
// CoderHttpClient speaks over a folder on disk whose top-level subfolders are the packages.
// Run: java stubs/RemoteServer.java <port, 0 for any> <folder>; prints the port it listens on.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a folder on disk over HTTP under /api/coder/, with its top-level subfolders as packages:
 * the path segment after that prefix picks a command, the rest is a file path resolved against the
 * folder (with ".jsp" appended when fileExtension is jsp), and URL-decoded query parameters go
 * into a map. handle dispatches each command, tree builds nested directory JSON by recursion, and
 * json escapes only backslashes and quotes. A missing path for getFiles, openFile, moveFile or
 * deleteFile gives a 404, any other exception a 500, and a failed save replies 200 with error set.
 */
public class RemoteServer {

  private static final String API = "/api/coder/";
  private static final String DONE = "{\"logMessages\":[]}";

  public static void main(String[] args) throws IOException {
    final Path root = Path.of(args[1]).toAbsolutePath().normalize();
    final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext(API, exchange -> {
      try {
        handle(exchange, root);
      } catch (NoSuchFileException ex) {
        reply(exchange, 404, "Not found: " + ex.getMessage());
      } catch (Exception ex) {
        reply(exchange, 500, ex.toString());
      }
    });
    server.start();
    System.out.println(server.getAddress().getPort());
  }

  private static void handle(HttpExchange exchange, Path root) throws IOException {
    final String[] command = exchange.getRequestURI().getPath().substring(API.length()).split("/", 2);
    final Map<String, String> params = new HashMap<>();
    final String query = exchange.getRequestURI().getRawQuery();
    for (String param : query == null ? new String[0] : query.split("&")) {
      final String[] pair = param.split("=", 2);
      params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
    }
    final String jsp = "jsp".equals(params.get("fileExtension")) ? ".jsp" : "";
    final Path path = root.resolve(command.length > 1 ? command[1] + jsp : "").normalize();
    if (!Files.exists(path) && List.of("getFiles", "openFile", "moveFile", "deleteFile").contains(command[0])) {
      throw new NoSuchFileException(root.relativize(path).toString());
    }
    switch (command[0]) {
      case "getPackages":
        try (Stream<Path> packages = Files.list(root)) {
          reply(exchange, 200, packages.filter(Files::isDirectory).sorted()
              .map(p -> "{\"name\":" + json(p.getFileName().toString()) + "}").collect(Collectors.joining(",", "[", "]")));
        }
        break;
      case "getFiles":
        reply(exchange, 200, tree(root, path));
        break;
      case "openFile":
        reply(exchange, 200, Files.readAllBytes(path));
        break;
      case "saveFile":
        try {
          Files.createDirectories(path.getParent());
          Files.write(path, exchange.getRequestBody().readAllBytes());
        } catch (IOException ex) {
          reply(exchange, 200, "{\"error\":true,\"logMessages\":[" + json(ex.toString()) + "]}");
          break;
        }
        reply(exchange, 200, "{\"payload\":{\"@class\":\"io.toro.integrate.core.fs.FileInfo\",\"lastModified\":"
            + Files.getLastModifiedTime(path).toMillis() + ",\"size\":" + Files.size(path) + "},\"logMessages\":[]}");
        break;
      case "createDirectory":
        Files.createDirectories(path);
        reply(exchange, 200, DONE);
        break;
      case "moveFile":
        Files.move(path, root.resolve(params.get("newLocation")));
        reply(exchange, 200, DONE);
        break;
      case "deleteFile":
        try (Stream<Path> tree = Files.walk(path)) {
          for (Path p : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
            Files.delete(p);
          }
        }
        reply(exchange, 200, DONE);
        break;
      default:
        reply(exchange, 404, "Unknown command " + command[0]);
    }
  }

  // a folder as CoderDirectory JSON; locations are relative to the served folder
  private static String tree(Path root, Path folder) throws IOException {
    final List<String> directories = new ArrayList<>();
    final List<String> files = new ArrayList<>();
    try (Stream<Path> children = Files.list(folder)) {
      for (Path child : (Iterable<Path>) children.sorted()::iterator) {
        if (Files.isDirectory(child)) {
          directories.add(tree(root, child));
        } else {
          final String name = child.getFileName().toString();
          final int dot = name.lastIndexOf('.');
          files.add("{\"name\":" + json(name) + ",\"extension\":" + json(dot < 0 ? "" : name.substring(dot + 1))
              + ",\"baseName\":" + json(dot < 0 ? name : name.substring(0, dot)) + ",\"location\":" + location(root, child)
              + ",\"size\":" + Files.size(child) + ",\"lastModified\":" + Files.getLastModifiedTime(child).toMillis() + "}");
        }
      }
    }
    return "{\"name\":" + json(folder.getFileName().toString()) + ",\"location\":" + location(root, folder)
        + ",\"directories\":[" + String.join(",", directories) + "],\"files\":[" + String.join(",", files) + "]}";
  }

  private static String location(Path root, Path path) {
    return json("/" + root.relativize(path).toString());
  }

  private static String json(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
