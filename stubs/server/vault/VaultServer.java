// Stand-in for the Supabase REST endpoint that the widget refresh fetches a vault from. JDK only.
// Run: java stubs/server/vault/VaultServer.java <folder of vaults> <anon key> [port]
// Each vault is one JSON document in the folder, named <vault key>.json.
package vault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VaultServer {

  private static final Pattern VAULT_KEY = Pattern.compile("\"vault_key\"\\s*:\\s*\"([^\"]*)\"");

  private VaultServer() {}

  /** Serves POST /rest/v1/rpc/vault_get on this machine's loopback; port 0 picks a free one. */
  public static HttpServer start(Path vaults, String anonKey, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/rest/v1/rpc/vault_get", exchange -> {
      try (exchange) {
        if (!"POST".equals(exchange.getRequestMethod())) {
          answer(exchange, 405, "{\"message\":\"POST only\"}");
        } else if (!anonKey.equals(exchange.getRequestHeaders().getFirst("apikey"))
            || !("Bearer " + anonKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          // Only the anon key passes, as both apikey and Bearer token; real Supabase also accepts
          // a signed user JWT in Authorization, which this stub rejects with 401.
          answer(exchange, 401, "{\"message\":\"Invalid API key\"}");
        } else {
          String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          // The key is found by regex, not by parsing the JSON body as PostgREST does.
          Matcher key = VAULT_KEY.matcher(body);
          Path vault = key.find() ? vaults.resolve(key.group(1) + ".json") : null;
          answer(exchange, 200, vault != null && Files.isRegularFile(vault)
              ? "{\"data\":" + Files.readString(vault) + "}" : "{}");
        }
      }
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: VaultServer <folder of vaults> <anon key> [port]");
      System.exit(2);
    }
    HttpServer server = start(Paths.get(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 54321);
    System.out.println("vault server on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
