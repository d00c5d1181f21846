/*
 * Stand-in for the game server that LogicSquares calls at Server-URL: not the real servlet, but a
 * plain in-memory replacement for local runs and tests, with the same protocol. It keeps high
 * scores, chat logins and chat messages until it stops.
 *
 * Start it before the MIDlet: java stubs/J2MEMultiplayerServlet.java [port]   (8080 by default)
 *
 * A request is a POST to /servlet/J2MEMultiplayerServlet?c=<command> whose body holds the fields,
 * each written with DataOutputStream.writeUTF. The reply is text lines, each ending in \n; the
 * client stops at an empty line or a line of one character, so no line is that short.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class J2MEMultiplayerServlet {
    record Score(String name, int score) { }

    record Message(int id, String room, String text) { }

    /** Scores by game title */
    static final Map<String, List<Score>> scores = new HashMap<>();
    /** Names logged in to chat, by game title */
    static final Map<String, Set<String>> players = new HashMap<>();
    static final List<Message> messages = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servlet/J2MEMultiplayerServlet", J2MEMultiplayerServlet::handle);
        server.start();
        System.out.println("Game server stand-in on http://localhost:" + port + "/servlet/J2MEMultiplayerServlet");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        List<String> fields = new ArrayList<>();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        try {
            while (true) fields.add(in.readUTF());
        } catch (EOFException end) {
        }
        String query = exchange.getRequestURI().getQuery();
        StringBuilder reply = new StringBuilder();
        switch (query == null ? "" : query) {
            case "c=ss" -> // version, name, title, "1", score
                scores.computeIfAbsent(fields.get(2), title -> new ArrayList<>())
                      .add(new Score(fields.get(1), Integer.parseInt(fields.get(4))));
            case "c=s" -> // version, "", title
                scores.getOrDefault(fields.get(2), List.of()).stream()
                      .sorted(Comparator.comparingInt(Score::score).reversed()).limit(10)
                      .forEach(score -> reply.append(score.name()).append(' ').append(score.score()).append('\n'));
            case "c=l" -> { // version, name, title: the name asked for, or a free variant of it
                Set<String> names = players.computeIfAbsent(fields.get(2), title -> new HashSet<>());
                String name = fields.get(1);
                for (int n = 2; names.contains(name); n++) name = fields.get(1) + n;
                names.add(name);
                reply.append(name).append('\n');
            }
            case "c=lo" -> // version, name, title
                players.getOrDefault(fields.get(2), new HashSet<>()).remove(fields.get(1));
            case "c=c" -> { // room, name, title, last id seen, and the message when sending
                String room = fields.get(0);
                if (fields.size() > 4) {
                    messages.add(new Message(messages.size() + 1, room, fields.get(1) + ": " + fields.get(4)));
                }
                int lastId = Integer.parseInt(fields.get(3));
                reply.append("OK\n");
                for (int i = messages.size() - 1; i >= 0 && messages.get(i).id() > lastId; i--) {
                    if (messages.get(i).room().equals(room)) {
                        reply.append(messages.get(i).id()).append(' ').append(messages.get(i).text()).append('\n');
                    }
                }
            }
            default -> {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
