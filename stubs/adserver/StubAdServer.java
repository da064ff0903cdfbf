/*
 * Stand-in for the ad server, which can't be had here. It is not the real server: one small JDK
 * HTTP server that answers the SDK's endpoints (online, ad, bannerShow, adShow, adShowFinished,
 * longLat, location) in the SDK's protocol, and serves the banner images and ad pages kept in
 * stubs/. Each request is printed and kept in `records` for the tests.
 *
 * Run it alone from the project's root: java stubs/adserver/StubAdServer.java 8080
 * then start the host app with -Dairad.server=http://127.0.0.1:8080/
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubAdServer
{
  /** The stub's resource version, sent as FV. */
  public static final String VERSION = "1";
  private static final String IMAGES = "{\"bannerBg\":\"img/banner_bg.png\",\"bannerFg\":\"img/banner_fg.png\","
      + "\"closeButton\":\"img/close.png\",\"adCorner\":\"img/corner.png\"}";
  private static final Pattern APP_ID = Pattern.compile("\"AI\"\\s*:\\s*\"([^\"]*)\"");

  /** Every request, in order: "endpoint {decoded data}" for a POST, "GET /path" for a GET. */
  public final List<String> records = Collections.synchronizedList(new ArrayList<String>());
  /** A CF given here for an endpoint goes into its next reply, once. */
  public final Map<String, String> nextCf = new ConcurrentHashMap<String, String>();
  /** A count given here for an endpoint answers that many of its next requests with status 500. */
  public final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
  /** The IDL of the ad list, JSON; {HN} stands for the server's address. */
  public volatile String inventory;
  /** The server's address, such as http://127.0.0.1:8080/ */
  public final String base;

  private final File root;
  private final HttpServer server;

  public StubAdServer(File root, int port) throws IOException
  {
    this.root = root;
    this.inventory = new String(Files.readAllBytes(new File(root, "inventory.json").toPath()), StandardCharsets.UTF_8);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop()
  {
    server.stop(0);
  }

  /** The decoded data of each request to the endpoint, in order. */
  public List<String> bodies(String endpoint)
  {
    List<String> bodies = new ArrayList<String>();
    synchronized (records) {
      for (String record : records) {
        if (record.startsWith(endpoint + " ")) {
          bodies.add(record.substring(endpoint.length() + 1));
        }
      }
    }
    return bodies;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath().substring(1);
    if ("GET".equals(exchange.getRequestMethod())) {
      record("GET /" + path);
      File file = new File(root, path);
      if (path.contains("..") || !file.isFile()) {
        send(exchange, 404, new byte[0]);
      } else {
        send(exchange, 200, Files.readAllBytes(file.toPath()));
      }
      return;
    }

    String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String data = "";
    for (String pair : form.split("&")) {
      if (pair.startsWith("data=")) {
        String encoded = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        data = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
      }
    }
    record(path + " " + data);
    Integer failing = failures.remove(path);
    if (failing != null) {
      if (failing > 1) {
        failures.put(path, failing - 1);
      }
      send(exchange, 500, "server error".getBytes(StandardCharsets.UTF_8));
      return;
    }

    String cf = nextCf.remove(path);
    StringBuilder reply = new StringBuilder("{\"STEP\":\"1\"");
    if (path.equals("online")) {
      Matcher appId = APP_ID.matcher(data);
      boolean known = appId.find() && !appId.group(1).isEmpty();
      field(reply, "CF", cf != null ? cf : known ? "1" : "0");
      field(reply, "MSG", known ? "online" : "unknown app id");
      field(reply, "FV", VERSION);
      field(reply, "HN", base);
      field(reply, "NU", "0");
      reply.append(",\"RL\":").append(IMAGES);
    } else if (path.equals("ad")) {
      field(reply, "CF", cf != null ? cf : "1");
      field(reply, "MSG", "ad list");
      field(reply, "HN", base);
      reply.append(",\"IDL\":").append(inventory.replace("{HN}", base));
    } else {
      field(reply, "CF", cf != null ? cf : "1");
      field(reply, "MSG", "ok");
    }
    reply.append('}');
    send(exchange, 200, Base64.getUrlEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8)));
  }

  private void record(String record)
  {
    System.out.println("[stub ad server] " + record);
    records.add(record);
  }

  private static void field(StringBuilder reply, String name, String value)
  {
    reply.append(",\"").append(name).append("\":\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
  {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    StubAdServer server = new StubAdServer(new File("stubs"), port);
    System.out.println("[stub ad server] listening on " + server.base);
  }
}
