// Stand-in for the media host and the music metadata web service, which can't be had here.
// Serves the tracks' placeholder sounds from audio/ and answers metadata requests from its own
// catalog.tsv:
//   GET /audio/NAME               the file audio/NAME
//   GET /match?title=TITLE        "mbid TAB score" of the catalog title that best matches TITLE
//                                 (score 0-100, shared words), or an empty body when none shares a word
//   GET /recording/MBID           "artist TAB album TAB genre", or 404
// Start it from the project's root: java stubs/server/StandInServer.java [port] (default 8089).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StandInServer {
    private final File root;
    private final List<String[]> catalog = new ArrayList<>();
    private final HttpServer server;

    public StandInServer(File root, int port) throws IOException {
        this.root = root;
        for (String line : Files.readAllLines(new File(root, "catalog.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty())
                catalog.add(line.split("\t", -1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Set<String> words(String s) {
        return new HashSet<>(Arrays.asList(s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ")));
    }

    /** Dice coefficient of the two titles' word sets, 0 to 100. */
    static int score(String a, String b) {
        Set<String> wa = words(a), wb = words(b), common = new HashSet<>(wa);
        common.retainAll(wb);
        return 200 * common.size() / (wa.size() + wb.size());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        if (path.startsWith("/audio/") && !path.contains("..")) {
            File f = new File(root, path.substring(1));
            if (f.isFile()) {
                body = Files.readAllBytes(f.toPath());
                type = "audio/wav";
            } else {
                status = 404;
            }
        } else if (path.equals("/match") && query != null && query.startsWith("title=")) {
            String title = URLDecoder.decode(query.substring(6), "UTF-8");
            String[] best = null;
            int bestScore = 0;
            for (String[] entry : catalog) {
                int s = score(title, entry[1]);
                if (s > bestScore) {
                    best = entry;
                    bestScore = s;
                }
            }
            if (best != null)
                body = (best[0] + "\t" + bestScore + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/recording/")) {
            status = 404;
            for (String[] entry : catalog) {
                if (entry[0].equals(path.substring(11))) {
                    status = 200;
                    body = (entry[2] + "\t" + entry[3] + "\t" + entry[4] + "\n").getBytes(StandardCharsets.UTF_8);
                }
            }
        } else {
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new StandInServer(new File("stubs/server"), args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Stand-in server on http://localhost:" + port + "/");
    }
}
