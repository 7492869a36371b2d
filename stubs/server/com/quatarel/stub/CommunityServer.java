// Stand-in for the community server behind RichNotifications.ORIGIN, which can't be had here. It
// serves on this machine's loopback only the endpoints that the app calls, from a data folder that
// the run fills: notices/<id>.json, calls/<id>.json and media/<name>. Posted actions are recorded,
// one JSON line each, in actions/<id>.jsonl. Without a tb_session cookie it answers 401, and for
// an unknown id 404.
package com.quatarel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommunityServer {
  private static final Pattern NOTICE = Pattern.compile("/api/native-notifications/([^/]+)");
  private static final Pattern CALL = Pattern.compile("/api/calls/([^/]+)/incoming");
  private static final Pattern ACTION = Pattern.compile("/api/notification-actions/([^/]+)");
  private static final Pattern MEDIA = Pattern.compile("/api/media/([^/]+)");
  private final Path data;
  private final HttpServer server;

  public CommunityServer(Path data, int port) throws IOException {
    this.data = data;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  /** The origin that the app's quatarel.origin setting points at. */
  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookie == null || !cookie.contains("tb_session=")) {
        answer(exchange, 401, "application/json", "{\"error\":\"Sign in required\"}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      Matcher matcher;
      Path file = null;
      String type = "application/json";
      if ((matcher = NOTICE.matcher(path)).matches()) file = file("notices", matcher.group(1) + ".json");
      else if ((matcher = CALL.matcher(path)).matches()) file = file("calls", matcher.group(1) + ".json");
      else if ((matcher = MEDIA.matcher(path)).matches()) {
        file = file("media", matcher.group(1));
        type = "application/octet-stream";
      } else if ((matcher = ACTION.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
        Path actions = file("actions", matcher.group(1) + ".jsonl");
        Files.createDirectories(actions.getParent());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\n", " ");
        Files.writeString(actions, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(exchange, 200, type, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      if (file == null || !Files.isRegularFile(file)) {
        answer(exchange, 404, type, "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      answer(exchange, 200, type, Files.readAllBytes(file));
    }
  }

  private Path file(String folder, String name) {
    return data.resolve(folder).resolve(name);
  }

  private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  /** Serves the data folder given as the first argument, on the port given as the second. */
  public static void main(String[] args) throws IOException {
    CommunityServer server = new CommunityServer(Path.of(args[0]).toAbsolutePath(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Community server stand-in at " + server.origin());
  }
}
