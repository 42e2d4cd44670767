// A plain stand-in FIBS server for local testing of the online mode. It is NOT the real FIBS server
// and does not try to be one: a small subset of the CLIP text protocol, accounts kept in memory only,
// dice from java.util.Random, the board updated from the clients' moves without legality checks.
// Start: java stubs/FibsServer.java <port>   (default port 4321)
import java.io.*;
import java.net.*;
import java.util.*;

/**
 * Each accepted socket gets its own thread. There, Conn reads lines ending in CR or LF and, while
 * holding LOCK, treats the first line as a login and every later line as a command. Two players
 * are paired by invite and join into a Match, and its board, dice and cube state reach both sides
 * as CLIP board lines. Any command not in the switch in command gets an unknown-command reply, so
 * much of what FIBS offers, such as watching a match, is not served.
 */
public class FibsServer {
    static final Object LOCK = new Object();              // guards all shared state below
    static final Map<String, Acct> accts = new HashMap<>();
    static final Map<String, Conn> online = new LinkedHashMap<>();
    static final Map<String, Match> saved = new HashMap<>(); // interrupted matches, key = sorted names
    static final Random rnd = new Random();
    static final int UNL = 9999;                          // match length of an unlimited match

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4321;
        try (ServerSocket ss = new ServerSocket(port)) {
            System.out.println("Stand-in FIBS server (local testing only) on port " + port);
            while (true) new Thread(new Conn(ss.accept())).start();
        }
    }

    static class Acct { String name, pw, lastHost = "-"; double rating = 1500; int exp, matches, drops; long last; }

    static class Match {
        Conn[] conns = new Conn[2];               // side 0 = X (colour -1, direction -1), side 1 = O (colour 1, direction 1)
        String[] names = new String[2];
        int len; int[] score = new int[2];
        int[] pts = new int[26];              // absolute points 1..24, X checkers negative, O positive
        int[] bar = new int[2], off = new int[2];
        int[][] dice = new int[2][2];
        int turn = -1, cube = 1, owner = -1, dblBy = -1, rsBy = -1, rsPts; // -1: none / between games
        boolean crawford, postCrawford; boolean[] wantRoll = new boolean[2];
    }

    // ---- board helpers; "relative" points are the mover's own numbering: 24..1, 25 = bar, 0 = off ----
    static int col(int s) { return s == 0 ? -1 : 1; }
    static int ab(int s, int r) { return s == 0 ? r : 25 - r; }
    static int own(Match m, int s, int r) { return r == 25 ? m.bar[s] : r == 0 ? m.off[s] : Math.max(0, m.pts[ab(s, r)] * col(s)); }
    static boolean open(Match m, int s, int r) { return m.pts[ab(s, r)] * col(s) >= -1; }
    static String pt(int n) { return n + (n == 1 ? " point" : " points"); }
    static String key(String a, String b) { return a.compareTo(b) < 0 ? a + " " + b : b + " " + a; }
    static int die() { return 1 + rnd.nextInt(6); }

    /** true if a single checker can be played with die d (bar entry first, bear-off rules). */
    static boolean playable(Match m, int s, int d) {
        if (m.bar[s] > 0) return open(m, s, 25 - d);
        int hi = 0;
        for (int r = 24; r >= 1 && hi == 0; r--) if (own(m, s, r) > 0) hi = r;
        for (int r = 1; r <= 24; r++) {
            if (own(m, s, r) == 0) continue;
            if (r - d >= 1) { if (open(m, s, r - d)) return true; }
            else if (hi <= 6 && (r == d || r == hi)) return true;
        }
        return false;
    }

    /** moves one checker of side s, hitting a lone opposing checker. */
    static void step(Match m, int s, int f, int t) {
        int c = col(s);
        if (f == 25) m.bar[s]--; else if (f != 0) m.pts[ab(s, f)] -= c;
        if (t == 0) m.off[s]++;
        else if (t != 25) {
            int a = ab(s, t);
            if (m.pts[a] == -c) { m.pts[a] = 0; m.bar[1 - s]++; }
            m.pts[a] += c;
        }
    }

    /** a move token to a relative point: b/bar, o/off/h/home, or an absolute point (0/25 = bar or off). */
    static int rel(int s, String t) {
        t = t.toLowerCase();
        if (t.startsWith("b")) return 25;
        if (t.startsWith("o") || t.startsWith("h")) return 0;
        int n = Integer.parseInt(t);
        return n <= 0 || n >= 25 ? (n == (s == 0 ? 25 : 0) ? 25 : 0) : ab(s, n);
    }

    static String tok(int s, int r) { return r == 25 ? "bar" : r == 0 ? "off" : String.valueOf(ab(s, r)); }

    /** the style-3 board line as seen by side s (53 colon-separated fields). */
    static String board(Match m, int s) {
        int o = 1 - s, c = col(s);
        StringBuilder b = new StringBuilder("board:You:" + m.names[o] + ":" + m.len + ":" + m.score[s] + ":" + m.score[o]);
        int[] f = m.pts.clone();
        f[0] = m.bar[1]; f[25] = -m.bar[0];
        for (int v : f) b.append(':').append(v);
        // The client takes the cube owner from sign(cube * colour): > 0 means the opponent owns it.
        int cube = m.owner < 0 ? m.cube : -col(m.owner) * m.cube;
        int n = m.dice[s][0] == 0 ? 0 : m.dice[s][0] == m.dice[s][1] ? 4 : 2;
        int[] rest = { m.turn < 0 ? 0 : col(m.turn), m.dice[s][0], m.dice[s][1], m.dice[o][0], m.dice[o][1], cube,
            !m.crawford && m.owner != o ? 1 : 0, !m.crawford && m.owner != s ? 1 : 0, m.dblBy == o ? 1 : 0,
            c, c, s == 0 ? 0 : 25, s == 0 ? 25 : 0, m.off[s], m.off[o], m.bar[s], m.bar[o], n, 0, m.postCrawford ? 1 : 0, 0 };
        for (int v : rest) b.append(':').append(v);
        return b.toString();
    }

    static void boards(Match m) { for (int s = 0; s < 2; s++) m.conns[s].send(board(m, s)); }
    static void both(Match m, String line) { m.conns[0].send(line); m.conns[1].send(line); }

    static void newGame(Match m) {
        m.pts = new int[26]; m.bar = new int[2]; m.off = new int[2]; m.dice = new int[2][2];
        m.cube = 1; m.owner = m.dblBy = m.rsBy = -1; m.wantRoll = new boolean[2];
        for (int s = 0; s < 2; s++) {
            int c = col(s);
            m.pts[ab(s, 24)] = 2 * c; m.pts[ab(s, 13)] = 5 * c; m.pts[ab(s, 8)] = 3 * c; m.pts[ab(s, 6)] = 5 * c;
        }
        int a, b;
        do { a = die(); b = die(); } while (a == b);
        int st = a > b ? 0 : 1;
        m.turn = st;
        m.dice[st] = st == 0 ? new int[] { a, b } : new int[] { b, a };
        for (int s = 0; s < 2; s++) {
            m.conns[s].send("Starting a new game with " + m.names[1 - s] + ".");
            m.conns[s].send("You rolled " + (s == 0 ? a : b) + ", " + m.names[1 - s] + " rolled " + (s == 0 ? b : a));
            m.conns[s].send(s == st ? "You make the first move." : m.names[st] + " makes the first move.");
            m.conns[s].send(board(m, s));
        }
    }

    static void roll(Match m, int s) {
        int a = die(), b = die();
        m.dice[s] = new int[] { a, b }; m.dice[1 - s] = new int[2];
        m.conns[s].send("You roll " + a + " and " + b + ".");
        m.conns[1 - s].send(m.names[s] + " rolls " + a + " and " + b + ".");
        boards(m);                      // the dice board must reach the opponent before any move line
        if (!playable(m, s, a) && !playable(m, s, b)) cantMove(m, s);
    }

    static void cantMove(Match m, int s) {
        m.conns[s].send("You can't move.");
        m.conns[1 - s].send(m.names[s] + " can't move.");
        endTurn(m);
    }

    static void endTurn(Match m) { m.dice = new int[2][2]; m.turn = 1 - m.turn; boards(m); }

    static void move(Match m, int s, String arg) {
        if (m.turn != s || m.dice[s][0] == 0) { m.conns[s].send("** It's not your turn to move."); return; }
        List<int[]> steps = new ArrayList<>();
        try {
            String[] tk = arg.isEmpty() ? new String[0] : arg.split("[\\s-]+");
            for (int i = 0; i + 1 < tk.length; i += 2) steps.add(new int[] { rel(s, tk[i]), rel(s, tk[i + 1]) });
        } catch (NumberFormatException e) { m.conns[s].send("** Bad move: " + arg); return; }
        if (steps.isEmpty()) { cantMove(m, s); return; }
        StringBuilder out = new StringBuilder(m.names[s] + " moves");
        while (!steps.isEmpty()) {          // play a step whose checker is there now (no legality check)
            int[] x = steps.get(0);
            for (int[] y : steps) if (y[0] != 0 && own(m, s, y[0]) > 0) { x = y; break; }
            steps.remove(x);
            step(m, s, x[0], x[1]);
            out.append(' ').append(tok(s, x[0])).append('-').append(tok(s, x[1]));
        }
        m.conns[1 - s].send(out.append(" .").toString());
        if (m.off[s] < 15) { endTurn(m); return; }
        int l = 1 - s, type = m.off[l] > 0 ? 1 : 2;
        if (type == 2 && m.bar[l] > 0) type = 3;
        for (int r = 19; r <= 24 && type == 2; r++) if (own(m, l, r) > 0) type = 3;
        gameOver(m, s, type * m.cube);
    }

    static void gameOver(Match m, int w, int pts) {
        int l = 1 - w;
        m.score[w] += pts; m.turn = -1; m.dice = new int[2][2]; m.dblBy = m.rsBy = -1; m.wantRoll = new boolean[2];
        m.conns[w].send("You win the game and get " + pt(pts) + ". Congratulations.");
        m.conns[l].send(m.names[w] + " wins the game and gets " + pt(pts) + ". Sorry.");
        both(m, "score in " + (m.len == UNL ? "unlimited" : m.len + " point") + " match: "
            + m.names[0] + "-" + m.score[0] + " " + m.names[1] + "-" + m.score[1]);
        if (m.len != UNL && m.score[w] >= m.len) { matchOver(m, w); return; }
        if (m.crawford) { m.crawford = false; m.postCrawford = true; }
        else if (!m.postCrawford && m.score[w] == m.len - 1) m.crawford = true;
        both(m, "** Type 'roll' to start the next game (it starts when both players have typed it).");
    }

    static void matchOver(Match m, int w) {
        int l = 1 - w, n = m.len;
        Acct aw = m.conns[w].acct, al = m.conns[l].acct;
        double pw = 1 - 1 / (Math.pow(10, (aw.rating - al.rating) * Math.sqrt(n) / 2000) + 1);
        double base = 4 * Math.sqrt(n) * (1 - pw), kw = Math.max(1, 5 - aw.exp / 100.0), kl = Math.max(1, 5 - al.exp / 100.0);
        // Rating lines go out before the match-end line: the client drops its game listener on that line.
        both(m, "rating calculation:");
        both(m, String.format(Locale.ROOT, "Probability that underdog wins: %.4f", Math.min(pw, 1 - pw)));
        both(m, String.format(Locale.ROOT, "change for %s: %.2f*4*sqrt(%d)*%.4f=%.2f", aw.name, kw, n, 1 - pw, kw * base));
        both(m, String.format(Locale.ROOT, "change for %s: -%.2f*4*sqrt(%d)*%.4f=%.2f", al.name, kl, n, 1 - pw, -kl * base));
        aw.rating += kw * base; al.rating -= kl * base;
        aw.exp += n; al.exp += n; aw.matches++; al.matches++;
        String res = " point match " + m.score[w] + "-" + m.score[l] + " .";
        m.conns[w].send("You win the " + n + res);
        m.conns[l].send(m.names[w] + " wins the " + n + res);
        Conn a = m.conns[0], b = m.conns[1];
        a.m = b.m = null;
        update(a, b);
    }

    /** keeps an interrupted match for a later "invite <name>" + "join" and frees both players. */
    static Conn suspend(Match m, Conn leaver) {
        Conn other = m.conns[0] == leaver ? m.conns[1] : m.conns[0];
        m.dblBy = m.rsBy = -1;
        m.conns = new Conn[2];
        leaver.m = other.m = null;
        saved.put(key(m.names[0], m.names[1]), m);
        return other;
    }

    static void all(String line) { for (Conn x : online.values()) x.send(line); }
    static void update(Conn... cs) { for (Conn x : online.values()) { for (Conn c : cs) x.send(c.who()); x.send("6"); } }

    static class Conn implements Runnable {
        final Socket sock; OutputStream out;
        String name, client = "-", host, bye = "drops connection.";
        Acct acct; Match m; int side; long login, lastCmd = System.currentTimeMillis();
        boolean ready = true, away;
        final Map<String, Integer> invites = new HashMap<>(); // inviter -> length (0 = resume saved match)

        Conn(Socket s) { sock = s; host = s.getInetAddress().getHostAddress(); }
        synchronized void raw(String s) {
            try { out.write(s.getBytes("ISO-8859-1")); out.flush(); } catch (IOException e) { close(); }
        }
        void send(String line) { raw(line + "\r\n"); }
        void close() { try { sock.close(); } catch (IOException e) { } }

        String who() {
            Conn o = m == null ? null : m.conns[1 - side];
            return String.format(Locale.ROOT, "5 %s %s - %d %d %.2f %d %d %d %s %s -", name, o == null ? "-" : o.name,
                ready ? 1 : 0, away ? 1 : 0, acct.rating, acct.exp, (System.currentTimeMillis() - lastCmd) / 1000, login, host, client);
        }

        public void run() {
            try {
                out = sock.getOutputStream();
                InputStream in = sock.getInputStream();
                raw("login: ");
                StringBuilder b = new StringBuilder();
                for (int ch; (ch = in.read()) != -1; ) {
                    if (ch != '\r' && ch != '\n') { b.append((char) ch); continue; }
                    String line = b.toString().trim();
                    b.setLength(0);
                    if (line.isEmpty()) continue;
                    System.out.println((name == null ? "?" : name) + "> " + (name == null ? line.replaceAll("\\S+$", "***") : line));
                    synchronized (LOCK) {
                        lastCmd = System.currentTimeMillis();
                        if (name == null) login(line);
                        else if (!command(line)) break;
                    }
                }
            } catch (IOException e) {
            } finally {
                synchronized (LOCK) { logout(); }
                close();
            }
        }

        void login(String line) {
            String[] t = line.split("\\s+", 5);   // login <client> <clipver> <user> <password>
            Acct a = t.length == 5 && t[0].equalsIgnoreCase("login") ? accts.get(t[3]) : null;
            if (t.length < 5 || !t[0].equalsIgnoreCase("login") || (a != null && !a.pw.equals(t[4])) || online.containsKey(t[3])) {
                raw("\r\nlogin: \r\n");
                return;
            }
            // A name without an account gets a new one here, with the password from this same
            // line, whereas FIBS rejects an unknown name and has new accounts registered first.
            if (a == null) { a = new Acct(); a.name = t[3]; a.pw = t[4]; accts.put(a.name, a); }
            name = a.name; acct = a; client = t[1]; login = System.currentTimeMillis() / 1000;
            send("1 " + name + " " + a.last + " " + a.lastHost);
            a.last = login; a.lastHost = host;
            // The option flags and the time zone in this line are fixed values here, whereas FIBS
            // sends the user's stored settings; since set stores nothing, only away and ready can
            // ever differ.
            send(String.format(Locale.ROOT, "2 %s 1 1 0 0 %d 0 1 1 %d 0 0 0 1 %.2f 1 %d 0 0 0 UTC", name, away ? 1 : 0, a.exp, a.rating, ready ? 1 : 0));
            send("3");
            send("This is a plain stand-in FIBS server for local testing, not the real server.");
            send("4");
            for (Conn x : online.values()) x.send("7 " + name + " " + name + " logs in.");
            online.put(name, this);
            for (Conn x : online.values()) send(x.who());
            send("6");
            for (Conn x : online.values()) if (x != this) { x.send(who()); x.send("6"); }
        }

        void logout() {
            if (name == null || online.get(name) != this) return;
            online.remove(name);
            for (Conn x : online.values()) x.invites.remove(name);
            Conn opp = null;
            if (m != null) { opp = suspend(m, this); if (bye.startsWith("drops")) acct.drops++; }
            all("8 " + name + " " + name + " " + bye);
            if (opp != null) update(opp);
        }

        /** handles one command; false ends the session. */
        boolean command(String line) {
            String[] t = line.split("\\s+", 3);
            String c = t[0].toLowerCase(), a1 = t.length > 1 ? t[1] : "", rest = t.length > 2 ? t[2] : "";
            String arg = line.substring(t[0].length()).trim();
            switch (c) {
                // Only echoes the variable and value; nothing is stored or applied, unlike FIBS,
                // where set changes the user's setting, such as the board style.
                case "set" -> send("Value of '" + a1 + "' set to " + rest + ".");
                case "toggle" -> {
                    if (a1.equalsIgnoreCase("ready")) ready = !ready;
                    if (a1.equalsIgnoreCase("away")) away = !away;
                    send("** You toggled " + a1 + ".");
                    update(this);
                }
                // Both names return the raw CLIP 5 lines here, whereas on FIBS only rawwho does
                // and who prints a readable table.
                case "rawwho", "who" -> { for (Conn x : online.values()) send(x.who()); send("6"); }
                case "tell" -> tell(a1, rest);
                case "say", "kibitz" -> {
                    if (m == null) { send("** You're not playing, so you can't " + c + " anything."); break; }
                    m.conns[1 - side].send((c.equals("say") ? "12 " : "15 ") + name + " " + arg);
                    send((c.equals("say") ? "16 " + m.names[1 - side] + " " : "19 ") + arg);
                }
                case "invite" -> invite(a1, rest.trim());
                case "join" -> join(a1);
                case "roll", "move", "double", "accept", "reject", "resign", "board" -> {
                    if (m == null) send("** You're not playing.");
                    else game(c, arg);
                }
                case "leave" -> {
                    if (m == null) { send("** You're not playing."); break; }
                    Conn o = suspend(m, this);
                    o.send("** " + name + " has left the game. The match was saved.");
                    send("** You left the game. The match was saved.");
                    update(this, o);
                }
                case "bye" -> { bye = "logs out."; send("Goodbye."); return false; }
                default -> send("** Unknown command: '" + t[0] + "'");
            }
            return true;
        }

        void tell(String to, String text) {
            // RepBot is answered by this server itself, from completed and dropped match counts
            // held in memory, whereas the FIBS RepBot is a separate user whose reputation figures
            // come from players' vouches and complaints.
            if (to.equalsIgnoreCase("repbot")) {        // TELL repbot ASK <name>
                String[] q = text.trim().split("\\s+");
                if (q.length < 2 || !q[0].equalsIgnoreCase("ask")) { send("12 RepBot Usage: ask <name>"); return; }
                Acct x = accts.get(q[1]);
                int done = x == null ? 0 : x.matches, drops = x == null ? 0 : x.drops;
                send(done + drops == 0 ? "12 RepBot User " + q[1] + " has no complainers or vouchers."
                    : "12 RepBot " + q[1] + "'s reputation is " + (done - drops) + "(" + done + " completed matches, " + drops + " dropped)");
                return;
            }
            Conn x = online.get(to);
            if (x == null) { send("** There is no one called " + to + "."); return; }
            x.send("12 " + name + " " + text);
            send("16 " + to + " " + text);
        }

        void invite(String to, String len) {
            Conn x = online.get(to);
            if (x == null) { send("** There is no one called " + to + "."); return; }
            if (x == this || m != null || x.m != null) { send("** You can't invite " + to + " now (one of you is playing)."); return; }
            int n;
            if (len.isEmpty()) {
                if (!saved.containsKey(key(name, to))) { send("** There's no saved match with " + to + ". Please give a match length."); return; }
                n = 0;
            } else {
                try { n = Integer.parseInt(len); } catch (NumberFormatException e) { n = UNL; } // "unlimited" in any language
                if (n < 1) { send("** Invalid match length: " + len); return; }
            }
            x.invites.put(name, n);
            String d = n == 0 ? "resume a saved match" : n == UNL ? "play an unlimited match" : "play a " + n + " point match";
            x.send(name + " wants to " + d + " with you.");
            x.send("Type 'join " + name + "' to accept.");
            send("** You invited " + to + " to " + d.substring(d.indexOf(' ') + 1) + ".");
        }

        void join(String who) {
            if (who.isEmpty()) { send("** Error: Join who?"); return; }
            Integer n = invites.remove(who);
            Conn x = online.get(who);
            if (n == null || x == null) { send("** " + who + " didn't invite you."); return; }
            if (m != null || x.m != null) { send("** You or " + who + " are already playing."); return; }
            Match mm = saved.remove(key(name, who));   // a new match replaces a saved one
            if (n != 0) { mm = new Match(); mm.names = new String[] { who, name }; mm.len = n; }
            if (mm == null) { send("** There's no saved match with " + who + "."); return; }
            for (int s = 0; s < 2; s++) { Conn c = online.get(mm.names[s]); mm.conns[s] = c; c.m = mm; c.side = s; c.invites.clear(); }
            String d = n == 0 ? "your saved match" : n == UNL ? "an unlimited match" : "a " + n + " point match";
            send("** You are now playing " + d + " with " + who + ".");
            x.send(name + " has joined you for " + d + ".");
            update(this, x);
            if (n != 0 || mm.turn < 0) newGame(mm); else boards(mm);
        }

        void game(String c, String arg) {
            Match mm = m; int s = side, o = 1 - s;
            Conn op = mm.conns[o];
            switch (c) {
                case "board" -> send(board(mm, s));
                case "roll" -> {
                    if (mm.turn < 0) {                   // between games: start when both want it
                        mm.wantRoll[s] = true;
                        if (mm.wantRoll[o]) newGame(mm); else send("** Waiting for " + op.name + " to start the next game.");
                    } else if (mm.turn == s && mm.dice[s][0] == 0 && mm.dblBy < 0) roll(mm, s);
                    else send("** It's not your turn to roll the dice.");   // tolerated, e.g. after a take
                }
                case "move" -> move(mm, s, arg);
                case "double" -> {
                    if (mm.turn != s || mm.dice[s][0] != 0 || mm.dblBy >= 0 || mm.owner == o || mm.crawford) { send("** You can't double now."); return; }
                    mm.dblBy = s;
                    op.send(name + " doubles. Type 'accept' or 'reject'.");
                    send("** You double. Please wait for " + op.name + " to accept or reject.");
                }
                case "resign" -> {
                    if (mm.turn < 0) { send("** You can't resign now."); return; }
                    String k = arg.toLowerCase();
                    mm.rsBy = s;
                    mm.rsPts = (k.startsWith("b") ? 3 : k.startsWith("g") ? 2 : 1) * mm.cube;
                    op.send(name + " wants to resign. You will win " + pt(mm.rsPts) + ". Type 'accept' or 'reject'.");
                    send("** You want to resign. " + op.name + " will win " + pt(mm.rsPts) + ". Please wait.");
                }
                case "accept" -> {
                    if (mm.rsBy == o) {
                        op.send(name + " accepts and wins " + pt(mm.rsPts) + ".");
                        send("You accept and win " + pt(mm.rsPts) + ".");
                        gameOver(mm, s, mm.rsPts);
                    } else if (mm.dblBy == o) {
                        mm.cube *= 2; mm.owner = s; mm.dblBy = -1;
                        op.send(name + " accepts the double. The cube shows " + mm.cube + ".");
                        send("You accept the double. The cube shows " + mm.cube + ".");
                        roll(mm, o);                     // the doubler's roll follows at once
                    } else send("** There's nothing to accept.");
                }
                case "reject" -> {
                    if (mm.rsBy == o) {
                        mm.rsBy = -1;
                        op.send(name + " rejects. The game continues.");
                        send("** You reject. The game continues.");
                    } else if (mm.dblBy == o) {
                        op.send(name + " gives up. You win " + pt(mm.cube) + ".");
                        send("You give up. " + op.name + " wins " + pt(mm.cube) + ".");
                        gameOver(mm, o, mm.cube);
                    } else send("** There's nothing to reject.");
                }
            }
        }
    }
}
