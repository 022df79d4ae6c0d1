/*
 * Stand-in for the SMS gateway, an outside server that can't be had here. A program of its own:
 *   java stubs/sms/SmsGateway.java PORT USER PASSWORD ACCEPTED_FILE
 * It takes messages posted as form fields (refno, user, password, sender, msisdn, message), checks
 * the user and password it was started with, a number made of digits and a text, and answers
 * "success ..." with what it accepted, or "failed: reason" with status 400. Each accepted message
 * is appended to ACCEPTED_FILE as a line refno|sender|msisdn|message.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {

  public static void main(String[] args) throws Exception {
    String user = args[1];
    String password = args[2];
    String acceptedFile = args[3];
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      Map<String, String> form = new HashMap<String, String>();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      for (String pair : body.split("&")) {
        String[] kv = pair.split("=", 2);
        form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
      String msisdn = form.getOrDefault("msisdn", "");
      String message = form.getOrDefault("message", "");
      if (!user.equals(form.get("user")) || !password.equals(form.get("password"))) {
        answer(exchange, 400, "failed: wrong user or password");
      } else if (!msisdn.matches("[0-9]+")) {
        answer(exchange, 400, "failed: number '" + msisdn + "' is not made of digits");
      } else if (message.isEmpty()) {
        answer(exchange, 400, "failed: no text");
      } else {
        String line = form.get("refno") + "|" + form.get("sender") + "|" + msisdn + "|" + message.replace("\n", " ") + "\n";
        synchronized (SmsGateway.class) {
          Files.write(Paths.get(acceptedFile), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, 200, "success refno=" + form.get("refno") + " msisdn=" + msisdn);
      }
    });
    server.start();
    System.out.println("SMS gateway on port " + args[0]);
  }

  private static void answer(HttpExchange exchange, int status, String text) throws java.io.IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
