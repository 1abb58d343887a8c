/*
 * Serves an in-memory map of paths to bodies over HTTP on the loopback address and counts requests
 * per path. Any path missing from the map gets a 404 with a short body. The constructor also
 * writes a repository file that names the server's URI and a users file, and points the
 * information and user services' system properties at them. Tests edit files to change what is
 * served, and close stops the server at once.
 */
package com.ralnoro.webapp;

import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.user.UserService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A loopback theme server on a port picked at run time, registered in the metadata repository
 * file of the stand-ins, with a users file holding the metadata user "admin".
 */
public class ThemeServer implements AutoCloseable {

  public static final String DOCTYPE = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE themes SYSTEM \"http://www.vendor.example/webapp/themes.dtd\">\n";

  /**
   * The two screen sheets differ in the case of their media value and are listed in reverse of
   * their order values; a third sheet is for the printer.
   */
  public static final String BLUE = DOCTYPE + "<themes><theme name=\"blue\" label=\"Blue\" URIPath=\"/themes/blue\">"
      + "<styles directory=\"styles\"><stylesheet name=\"b\" order=\"2\" media=\"screen\" file=\"b.css\"/>"
      + "<stylesheet name=\"a\" order=\"1\" media=\"SCREEN\" file=\"a.css\"/>"
      + "<stylesheet name=\"p\" order=\"1\" media=\"printer\" file=\"p.css\"/></styles>"
      + "<images directory=\"images\"><image name=\"banner_background\" file=\"navy\"/></images></theme></themes>";

  public static final String GREEN = DOCTYPE + "<themes><theme name=\"green\" label=\"Green\">"
      + "<styles directory=\"styles\"><stylesheet name=\"g\" media=\"SCREEN\" file=\"g.css\"/></styles></theme></themes>";

  public static final String DEFAULT = DOCTYPE + "<themes><theme name=\"default\" label=\"Default\"/></themes>";

  public final Map<String, String> files = new ConcurrentHashMap<>();
  public final Map<String, Integer> hits = new ConcurrentHashMap<>();
  private final HttpServer _server;

  public ThemeServer(Path dir) throws IOException {
    // Port 0 lets the system pick a free port, and uri reads it back from the bound address.
    _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    _server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Counting happens before the lookup, so requests that end in 404 are counted too.
      hits.merge(path, 1, Integer::sum);
      String body = files.get(path);
      byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    _server.start();
    // The config names missing.xml, which is never put, so a reader of the list meets one 404
    // between two files that are served.
    files.put("/app/themes/ThemeXMLFiles.config", "blue.xml\nmissing.xml\ngreen.xml\n");
    files.put("/app/themes/blue.xml", BLUE);
    files.put("/app/themes/green.xml", GREEN);

    Path repository = dir.resolve("repository.txt");
    // The line ends with uri(), so the registry entry points back at this server's theme
    // application.
    Files.writeString(repository, "DeployedComponent|SAS Presentation Theme|Themes|" + uri() + "\n");
    // System properties are global to the JVM, so these settings stay in force for later tests in
    // the same run.
    System.setProperty(InformationService.REPOSITORY_FILE, repository.toString());
    Path users = dir.resolve("users.properties");
    Files.writeString(users, "admin=secret,DefaultAuth\n");
    System.setProperty(UserService.USERS_FILE, users.toString());
  }

  /** Lists blue and default alone: 002's reads retry a file that answers 404. */
  public void listBlueAndDefault() {
    // The replacement config names only files that are put, so every listed file answers 200.
    files.put("/app/themes/ThemeXMLFiles.config", "blue.xml\ndefault.xml\n");
    files.put("/app/themes/default.xml", DEFAULT);
  }

  /** The address of the theme web application, as the registry holds it. */
  public String uri() {
    return "http://localhost:" + _server.getAddress().getPort() + "/app";
  }

  public void close() {
    _server.stop(0);
  }
}
