/*
 * STAND-IN for the game's HTTP server, which is not to be had. It is not the real server: it
 * answers the thirteen requests the MIDlet sends (../shared/PROTOCOL.md) from state it keeps in
 * memory, computed from what each request carries, and forgets everything when it stops.
 *
 * Run: java stubs/gameserver/GameServer.java 8080
 * then start the game with -Dqdog.gateway=localhost:8080 (see README.md).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer {
    /** The recipient id of the forum, the send-mail form's default. */
    static final String FORUM = "01";

    static final class User {
        final String password;
        final int[] goodsArrived = new int[5]; // goods 1..5 handed over by the next upload reply
        final int[] best = new int[7];         // the best value uploaded for each game

        User(String password) {
            this.password = password;
        }
    }

    static final class Dog {
        final int id;
        final String owner;
        String name = "";
        int sex;
        final int[] stats = new int[4];    // str, val, dex, itl
        final int[] maxStats = new int[4]; // maxstr, maxval, maxdex, maxitl
        final int[] skills = new int[5];
        final int[] exp = new int[5];      // experience left over after the skills' levels
        int status = 1;                    // 2 once a puppy waits for this dog
        Dog appliedTo, applicant, mate;

        Dog(int id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static final class Mail {
        final int id;
        final String subject, body;

        Mail(int id, String subject, String body) {
            this.id = id;
            this.subject = subject;
            this.body = body;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Dog> dogs = new LinkedHashMap<>();
    private final Map<String, List<Mail>> mailboxes = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextUser = 10001, nextDog = 1001, nextMail = 1;
    private final HttpServer http;

    private GameServer(int port) throws IOException {
        mailboxes.put(FORUM, new ArrayList<>());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on the port (0: any free one). */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server stand-in on port " + server.port());
    }

    private void serve(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        String reply;
        synchronized (this) {
            reply = answer(text.startsWith("param=") ? text.substring(6) : text);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The client flips bits 0 and 2 of each char; flipping them again restores the text. */
    static String unscramble(String text) {
        StringBuilder plain = new StringBuilder();
        for (char c : text.toCharArray()) {
            plain.append((char) (c ^ 5));
        }
        return plain.toString();
    }

    /**
     * Decodes the %xx escapes of the client's UTF-8 text; a char the parsers split on becomes '_'
     * (a space too, unless kept: the mail parser does not split on it).
     */
    static String unescape(String text, boolean keepSpaces) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        String decoded = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return decoded.replaceAll(keepSpaces ? "[|^$~\\r\\n]" : "[|^$~ \\r\\n]", "_");
    }

    String answer(String payload) {
        int name = payload.indexOf("G^O^D");
        if (name >= 0) {
            int tail = payload.indexOf("G^O^D", name + 5);
            String[] head = fields(unscramble(payload.substring(0, name)));
            String[] extra = fields(unscramble(payload.substring(tail + 5)));
            return upload(head, unescape(payload.substring(name + 5, tail), false), extra);
        }
        int text = payload.indexOf("S^O^P");
        if (text >= 0) {
            String[] head = fields(unscramble(payload.substring(0, text)));
            String body = payload.substring(text + 5);
            return sendMail(head, unescape(body.endsWith("$") ? body.substring(0, body.length() - 1) : body, true));
        }
        String[] f = fields(unscramble(payload));
        switch (f[0] + "|" + f[1]) {
            case "2|1": return activate();
            case "3|2": return logIn(f);
            case "3|6": return ranking(Integer.parseInt(f[2]));
            case "4|11": return apply(f);
            case "4|8": return cancel(f);
            case "5|9": return answerApplicant(f, false);
            case "5|10": return answerApplicant(f, true);
            case "3|12": return adopt(f);
            case "3|501": return mailbox(f);
            case "0|501": return deleteMail(f);
            case "6|4": return giveGoods(f);
            default: return "~";
        }
    }

    /** Splits a plain request at '|', without its closing '$'. */
    private static String[] fields(String plain) {
        if (plain.endsWith("$")) {
            plain = plain.substring(0, plain.length() - 1);
        }
        return plain.split("\\|", -1);
    }

    private User user(String id, String password) {
        User user = users.get(id);
        return user != null && user.password.equals(password) ? user : null;
    }

    private Dog dog(String id) {
        try {
            return dogs.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A dog of this user, known by its id. */
    private Dog ownDog(String userId, String password, String dogId) {
        Dog dog = user(userId, password) == null ? null : dog(dogId);
        return dog != null && dog.owner.equals(userId) ? dog : null;
    }

    private String activate() {
        String id = String.valueOf(nextUser++);
        User user = new User(String.valueOf(100000 + random.nextInt(900000)));
        for (int goods = 0; goods < 4; goods++) {
            user.goodsArrived[goods] = 3; // the new account's starting stock
        }
        users.put(id, user);
        mailboxes.put(id, new ArrayList<>());
        return "|" + id + "|" + user.password + "$";
    }

    private String logIn(String[] f) {
        if (user(f[2], f[3]) == null) {
            return "~";
        }
        StringBuilder reply = new StringBuilder();
        int count = 0;
        for (Dog dog : dogs.values()) {
            if (dog.owner.equals(f[2]) && count++ < 5) {
                reply.append('|').append(dog.id).append('^').append(dog.name).append('^').append(dog.sex);
                for (int[] values : new int[][] {dog.stats, dog.maxStats, dog.skills, dog.exp}) {
                    for (int value : values) {
                        reply.append('^').append(value);
                    }
                }
                reply.append("^0"); // the dog's type, which the client does not read
            }
        }
        return count == 0 ? "`" : reply.append('$').toString();
    }

    private String ranking(int game) {
        List<Map.Entry<String, User>> players = new ArrayList<>(users.entrySet());
        players.removeIf(player -> player.getValue().best[game] <= 0);
        players.sort((a, b) -> b.getValue().best[game] - a.getValue().best[game]);
        StringBuilder reply = new StringBuilder();
        for (int place = 0; place < 5; place++) {
            boolean filled = place < players.size();
            reply.append('|').append(filled ? players.get(place).getKey() : "")
                    .append('^').append(filled ? String.valueOf(players.get(place).getValue().best[game]) : "");
        }
        return reply.append("^1^2^3^4^5$").toString();
    }

    /**
     * Upload (type 3) and breeding status (type 7). head: 29|type|str|dex|itl|val|skill0..4|
     * best0..5|add0..4|userId|password|dogId; extra: |sex|version|maxstr|maxdex|maxitl|maxval|best6|0|0.
     */
    private String upload(String[] head, String dogName, String[] extra) {
        User user = user(head[22], head[23]);
        if (user == null) {
            return "~";
        }
        Dog dog = dog(head[24]);
        if (dog != null && !dog.owner.equals(head[22])) {
            return "~";
        }
        if (head[1].equals("7")) {
            if (dog == null) {
                return "%";
            }
            return "|" + dog.status + "|" + (dog.appliedTo == null ? "" : String.valueOf(dog.appliedTo.id))
                    + "|" + (dog.applicant == null ? "" : String.valueOf(dog.applicant.id)) + "$";
        }
        if (dog == null) {
            dog = new Dog(nextDog++, head[22]);
            dogs.put(dog.id, dog);
        }
        dog.name = dogName;
        dog.sex = Integer.parseInt(extra[1]);
        int[] order = {0, 2, 3, 1}; // the upload sends str, dex, itl, val
        for (int i = 0; i < 4; i++) {
            dog.stats[order[i]] = Integer.parseInt(head[2 + i]);
            dog.maxStats[order[i]] = Integer.parseInt(extra[3 + i]);
        }
        for (int skill = 0; skill < 5; skill++) {
            int level = Integer.parseInt(head[6 + skill]);
            dog.exp[skill] += Integer.parseInt(head[17 + skill]);
            for (; dog.skills[skill] < level; dog.skills[skill]++) {
                dog.exp[skill] -= dog.skills[skill] * dog.skills[skill] * 20 + 100;
            }
            dog.skills[skill] = level;
        }
        for (int game = 0; game < 7; game++) {
            user.best[game] = Math.max(user.best[game], Integer.parseInt(game < 6 ? head[11 + game] : extra[7]));
        }
        StringBuilder reply = new StringBuilder();
        for (int goods = 0; goods < 5; goods++) {
            reply.append("|goods").append(goods + 1).append('^').append(user.goodsArrived[goods]);
            user.goodsArrived[goods] = 0;
        }
        reply.append("^0^").append(dog.id);
        for (int[] values : new int[][] {dog.stats, dog.skills, dog.exp}) {
            for (int value : values) {
                reply.append('^').append(value);
            }
        }
        return reply.append('$').toString();
    }

    /** 4|11|userId|password|otherDogId|myDogId */
    private String apply(String[] f) {
        Dog mine = ownDog(f[2], f[3], f[5]);
        if (mine == null) {
            return "~";
        }
        Dog other = dog(f[4]);
        if (other == null) {
            return "|3";
        }
        if (other == mine || other.sex == mine.sex || other.applicant != null) {
            return "|2";
        }
        withdraw(mine);
        mine.appliedTo = other;
        other.applicant = mine;
        return "|1";
    }

    /** Ends the application this dog made, if any. */
    private static boolean withdraw(Dog dog) {
        if (dog.appliedTo == null) {
            return false;
        }
        dog.appliedTo.applicant = null;
        dog.appliedTo = null;
        return true;
    }

    /** 4|8|userId|password|myDogId */
    private String cancel(String[] f) {
        Dog mine = ownDog(f[2], f[3], f[4]);
        return mine != null && withdraw(mine) ? "|1" : "|0";
    }

    /** 5|9 (refuse) and 5|10 (agree): |userId|password|applicantDogId|myDogId */
    private String answerApplicant(String[] f, boolean agree) {
        Dog mine = ownDog(f[2], f[3], f[5]);
        Dog applicant = dog(f[4]);
        if (mine == null || applicant == null || mine.applicant != applicant) {
            return "|0";
        }
        withdraw(applicant);
        if (agree) {
            applicant.status = 2;
            applicant.mate = mine;
        }
        return "|1";
    }

    /** 3|12|userId|password|myDogId: the puppy's bases, each the mean of its parents' bases. */
    private String adopt(String[] f) {
        Dog mine = ownDog(f[2], f[3], f[4]);
        if (mine == null || mine.status != 2) {
            return "~";
        }
        mine.status = 1;
        int[] base = new int[4];
        for (int i = 0; i < 4; i++) {
            base[i] = (mine.maxStats[i] / 10 + mine.mate.maxStats[i] / 10) / 2;
        }
        return "|" + base[0] + "|" + base[2] + "|" + base[3] + "|" + base[1] + "$"; // str, dex, itl, val
    }

    private String mailbox(String[] f) {
        if (user(f[2], f[3]) == null) {
            return "~";
        }
        StringBuilder reply = new StringBuilder();
        List<Mail> box = mailboxes.get(f[2]);
        for (int i = 0; i < box.size() && i < 20; i++) {
            Mail mail = box.get(i);
            reply.append('|').append(mail.id).append('^').append(mail.body).append('^').append(mail.subject);
        }
        return reply.append('$').toString();
    }

    /** head: 5|501|userId|password|toUserId| */
    private String sendMail(String[] head, String text) {
        List<Mail> box = mailboxes.get(head[4]);
        if (user(head[2], head[3]) == null || box == null) {
            return "~";
        }
        box.add(new Mail(nextMail++, "\u6765\u81ea" + head[2], text)); // subject: 来自 (from) the sender
        return "|1";
    }

    /** 0|501|userId|password|mailId... */
    private String deleteMail(String[] f) {
        if (user(f[2], f[3]) == null) {
            return "~";
        }
        List<String> ids = java.util.Arrays.asList(f).subList(4, f.length);
        mailboxes.get(f[2]).removeIf(mail -> ids.contains(String.valueOf(mail.id)));
        return "|1";
    }

    /** 6|4|userId|password|toUserId|goods 1..4|count */
    private String giveGoods(String[] f) {
        User receiver = users.get(f[4]);
        if (user(f[2], f[3]) == null || receiver == null) {
            return "|0";
        }
        receiver.goodsArrived[Integer.parseInt(f[5]) - 1] += Integer.parseInt(f[6]);
        return "|1";
    }
}
