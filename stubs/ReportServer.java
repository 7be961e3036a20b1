/*
 * A stand-in for the device-report server, which can't be had here. It listens on this machine
 * (localhost, port 8642 unless given), takes each report POSTed to /report and appends it, one a
 * line, to the file it was given, answering 200; anything else gets an error status.
 *
 * Start: java stubs/ReportServer.java reports.txt [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class ReportServer {
  public static void main(String[] args) throws IOException {
    start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8642);
  }

  public static HttpServer start(final Path reports, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/report", exchange -> receive(exchange, reports));
    server.start();
    return server;
  }

  private static synchronized void receive(HttpExchange exchange, Path reports)
      throws IOException {
    int status = 405;
    if ("POST".equals(exchange.getRequestMethod())) {
      String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Files.write(reports, (report.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      status = 200;
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }
}
