import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server (the one the JAD's LeadXPlayerURL names), which
 * XPlayerClient talks to through HttpRequest. Runs on the JDK's HTTP server on this machine's
 * loopback only, state in memory:
 *   java ScoreServer [port]      (default 8089; JAD: LeadXPlayerURL: http://localhost:8089/xplayer)
 * Any path is served. A request is a GET with ?b=<message>, the message being XPlayerClient's
 * "f|id|tag|value|...|" text in its 6-bit encoding. Answers are plain "f|id|gid|s or e|...|".
 *   11 login:   i gid, n nickname, u uid. An account keeps the nickname it first got; a nickname
 *               another account holds (any case) is refused with e|5|uid|suggestion|.
 *               Otherwise s|uid|nickname|.
 *   0 score:    i, u, [l country], t tag, pn, s score. Keeps each account's best per (gid, l, t);
 *               s|[l|l|]r|position| or e|5| when the account never logged in.
 *   12 ranking: i, u, p entries, t, [l]. s|y|position|nickname|score| (n| when unranked), then
 *               the top p as position|nickname|score|uid|.
 * Also start(port)/stop() for tests in the same JVM.
 */
public final class ScoreServer
{
    private static final int ERR_BAD_REQUEST = 1;
    private static final int ERR_UNKNOWN_MESSAGE = 2;
    private static final int ERR_NOT_LOGGED = 5;

    private static HttpServer server;

    /** gid -> (uid -> nickname) */
    private static Map<String, Map<String, String>> users;
    /** gid|level|tag -> (uid -> {best score, order achieved}) */
    private static Map<String, Map<String, long[]>> boards;
    private static long order;

    public static void main(String[] args) throws IOException
    {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("ScoreServer on http://localhost:" + port + "/");
    }

    /** Starts with empty state on the loopback port (0: any free one) and returns the port. */
    public static synchronized int start(int port) throws IOException
    {
        stop();
        users = new HashMap<String, Map<String, String>>();
        boards = new HashMap<String, Map<String, long[]>>();
        order = 0;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException
            {
                serve(ex);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange ex) throws IOException
    {
        String query = ex.getRequestURI().getRawQuery();
        String data = null;
        if (query != null)
        {
            for (String part : query.split("&"))
            {
                if (part.startsWith("b="))
                {
                    data = part.substring(2);
                }
            }
        }
        String msg = data == null ? null : decode(data);
        String answer = msg == null ? null : answer(msg);
        System.out.println("ScoreServer: " + msg + " -> " + answer);
        byte[] body = (answer == null ? "bad request" : answer).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Reverses XPlayerClient's message encoding: each symbol (a-z, A-Z, 0-9, '_', '-') is 6 bits,
     * appended low bits first to a bit stream that is read back as bytes low bits first; the
     * bits left over at the end are padding. Null when a symbol is outside the alphabet.
     */
    static String decode(String s)
    {
        StringBuilder out = new StringBuilder();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int v;
            if (c >= 'a' && c <= 'z') v = c - 'a';
            else if (c >= 'A' && c <= 'Z') v = c - 'A' + 26;
            else if (c >= '0' && c <= '9') v = c - '0' + 52;
            else if (c == '_') v = 62;
            else if (c == '-') v = 63;
            else return null;
            bits |= v << count;
            count += 6;
            if (count >= 8)
            {
                out.append((char) (bits & 0xFF));
                bits >>= 8;
                count -= 8;
            }
        }
        return out.toString();
    }

    /** Answers one plain message, or null when it is not an "f|id|..." message. */
    static synchronized String answer(String msg)
    {
        String[] p = msg.split("\\|", -1);
        if (p.length < 2 || !p[0].equals("f"))
        {
            return null;
        }
        int id;
        try
        {
            id = Integer.parseInt(p[1]);
        } catch (NumberFormatException e)
        {
            return null;
        }
        Map<String, String> f = new HashMap<String, String>();
        for (int i = 2; i + 1 < p.length; i += 2)
        {
            f.put(p[i], p[i + 1]);
        }
        String gid = f.get("i");
        String head = "f|" + id + "|" + gid + "|";
        try
        {
            switch (id)
            {
                case 11:
                    return head + login(gid, f.get("u"), f.get("n"));
                case 0:
                    return head + score(gid, f.get("u"), f.get("l"), f.get("t"), f.get("s"));
                case 12:
                    return head + ranking(gid, f.get("u"), f.get("l"), f.get("t"), f.get("p"));
                default:
                    return head + "e|" + ERR_UNKNOWN_MESSAGE + "|";
            }
        } catch (NumberFormatException e)
        {
            return head + "e|" + ERR_BAD_REQUEST + "|";
        }
    }

    private static Map<String, String> users(String gid)
    {
        Map<String, String> m = users.get(gid);
        if (m == null)
        {
            m = new HashMap<String, String>();
            users.put(gid, m);
        }
        return m;
    }

    private static String holder(Map<String, String> names, String nick)
    {
        for (Map.Entry<String, String> e : names.entrySet())
        {
            if (e.getValue().equalsIgnoreCase(nick))
            {
                return e.getKey();
            }
        }
        return null;
    }

    private static String login(String gid, String uid, String nick)
    {
        Map<String, String> names = users(gid);
        String mine = names.get(uid);
        if (mine != null)
        {
            return "s|" + uid + "|" + mine + "|";
        }
        if (holder(names, nick) != null)
        {
            // A free one of the first 6 characters plus two digits: the game's name entry takes 8.
            String base = nick.length() > 6 ? nick.substring(0, 6) : nick;
            String suggestion = null;
            for (int i = 1; i < 100 && suggestion == null; i++)
            {
                String s = base + (i < 10 ? "0" : "") + i;
                if (holder(names, s) == null)
                {
                    suggestion = s;
                }
            }
            return "e|" + ERR_NOT_LOGGED + "|" + uid + "|" + suggestion + "|";
        }
        names.put(uid, nick);
        return "s|" + uid + "|" + nick + "|";
    }

    private static Map<String, long[]> board(String gid, String level, String tag)
    {
        String key = gid + "|" + (level == null ? "" : level) + "|" + tag;
        Map<String, long[]> b = boards.get(key);
        if (b == null)
        {
            b = new HashMap<String, long[]>();
            boards.put(key, b);
        }
        return b;
    }

    /** uids of a board, best score first, then the one reached earlier. */
    private static List<String> ranked(final Map<String, long[]> b)
    {
        List<String> uids = new ArrayList<String>(b.keySet());
        Collections.sort(uids, new Comparator<String>() {
            public int compare(String x, String y)
            {
                long[] a = b.get(x);
                long[] c = b.get(y);
                if (a[0] != c[0])
                {
                    return a[0] > c[0] ? -1 : 1;
                }
                return a[1] < c[1] ? -1 : (a[1] > c[1] ? 1 : 0);
            }
        });
        return uids;
    }

    private static String score(String gid, String uid, String level, String tag, String value)
    {
        if (users(gid).get(uid) == null)
        {
            return "e|" + ERR_NOT_LOGGED + "|";
        }
        long s = Long.parseLong(value);
        Map<String, long[]> b = board(gid, level, tag);
        long[] best = b.get(uid);
        if (best == null || s > best[0])
        {
            b.put(uid, new long[] { s, order++ });
        }
        return "s|" + (level == null ? "" : "l|" + level + "|") + "r|"
                + (ranked(b).indexOf(uid) + 1) + "|";
    }

    private static String ranking(String gid, String uid, String level, String tag, String count)
    {
        int n = Integer.parseInt(count);
        Map<String, long[]> b = board(gid, level, tag);
        Map<String, String> names = users(gid);
        List<String> uids = ranked(b);
        StringBuilder sb = new StringBuilder("s|");
        int mine = uids.indexOf(uid);
        if (mine < 0)
        {
            sb.append("n|");
        } else
        {
            sb.append("y|").append(mine + 1).append('|').append(names.get(uid)).append('|')
                    .append(b.get(uid)[0]).append('|');
        }
        for (int i = 0; i < n && i < uids.size(); i++)
        {
            String u = uids.get(i);
            sb.append(i + 1).append('|').append(names.get(u)).append('|').append(b.get(u)[0])
                    .append('|').append(u).append('|');
        }
        return sb.toString();
    }
}
