/*
 * Stands in for the push e-mail server behind push.server.example (and its ad service), which
 * cannot be had here. It speaks the client's protocol (SyncClient, PostRequest, SocketTransport,
 * HttpPostConnection) on this machine only, on its own state: accounts, sessions, mailboxes with
 * Inbox and Sent, attachments, the long poll, and one ad image over plain HTTP.
 *
 * Start: java [-Dpushserver.clientVersion=1.1.0] [-Dpushserver.state=FILE] -cp target/classes pushserver.PushServer PORT [HTTP_PORT]
 * Tests: PushServer server = PushServer.start(port); ... server.stop();
 */
package pushserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class PushServer {
    /** The host name the client is configured with; the hosts file in stubs/ maps it here. */
    public static final String HOST = "push.server.example";

    static final byte OK = 0;
    static final byte FAILED = 1;
    static final byte BAD_LOGIN = 2;
    static final byte NO_SESSION = 3;
    static final byte NO_MESSAGE = 4;
    static final byte NO_ATTACHMENT = 5;
    static final byte ALREADY_REGISTERED = 33;

    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
    /** The threads waiting in accept: a listener's port is free only once its thread has left. */
    private final List<Thread> acceptors = new ArrayList<Thread>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private volatile boolean stopped;
    /** The current client release; a login with an older MIDlet-Version is offered it (status -1). */
    public static volatile String clientVersion = System.getProperty("pushserver.clientVersion");
    final MailData data;
    final int port;

    private PushServer(ServerSocket main, MailData data) {
        this.listeners.add(main);
        this.port = main.getLocalPort();
        this.data = data;
    }

    /** Starts a server with the kept state or the sample data (MailData.load) on 127.0.0.1:port (0 picks a free port). */
    public static PushServer start(int port) throws IOException {
        return start(port, -1);
    }

    /** As start(port), and also listens on httpPort (the client's HTTP mode goes to port 80). */
    public static PushServer start(int port, int httpPort) throws IOException {
        PushServer server = new PushServer(listen(port), MailData.load());
        if (httpPort >= 0) {
            server.listeners.add(listen(httpPort));
        }
        for (ServerSocket listener : server.listeners) {
            server.accept(listener);
        }
        return server;
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return listener;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java pushserver.PushServer PORT [HTTP_PORT]");
            System.exit(2);
        }
        PushServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
        System.out.println("push server stand-in listening on 127.0.0.1:" + server.getPort());
        // the server's threads are daemons (so tests end); the command line one runs until killed
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        stopped = true;
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
            }
        }
        for (Thread t : acceptors) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        synchronized (data) {
            data.notifyAll();
        }
    }

    /** Puts a new mail into a local user's Inbox (as if it came from outside) and wakes waiting polls. */
    public String deliver(String from, String to, String subject, String body) {
        synchronized (data) {
            Message m = data.newMessage(from, to, "", subject, body, new ArrayList<Attachment>());
            Message copy = data.deliver(m);
            data.save();
            data.notifyAll();
            return copy == null ? null : copy.id;
        }
    }

    /** Forgets every session, so the next request of a client gets code 3. */
    public void dropSessions() {
        synchronized (data) {
            sessions.clear();
        }
    }

    private void accept(final ServerSocket listener) {
        Thread t = new Thread("push-server-accept-" + listener.getLocalPort()) {
            public void run() {
                while (!stopped) {
                    try {
                        final Socket socket = listener.accept();
                        open.add(socket);
                        Thread c = new Thread("push-server-connection") {
                            public void run() {
                                try {
                                    serve(socket);
                                } catch (IOException e) {
                                    // the client went away
                                } finally {
                                    open.remove(socket);
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        };
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        if (stopped) {
                            return;
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        acceptors.add(t);
    }

    // ---------------------------------------------------------------- connection level

    /** Serves requests on one connection until the client closes it or asked for one exchange only. */
    void serve(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        while (!stopped) {
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            boolean close = false;
            int length = -1;
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i].toLowerCase(Locale.ROOT);
                if (l.startsWith("connection:") && l.contains("close")) {
                    close = true;
                } else if (l.startsWith("content-length:")) {
                    length = Integer.parseInt(l.substring("content-length:".length()).trim());
                }
            }
            if ("GET".equals(requestLine[0])) {
                serveGet(out, requestLine.length > 1 ? requestLine[1] : "/");
                return;
            }
            // HTTP mode: the body (frame) is read whole by its Content-Length first
            byte[] payload = length >= 0 ? readFrame(new ByteArrayInputStream(readFully(in, length))) : readFrame(in);
            byte[] body = handle(payload);
            writeResponse(out, body);
            if (close) {
                return;
            }
        }
    }

    /** Reads up to and including the empty line; null on EOF before anything was read. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (state != 4) {
            int c = in.read();
            if (c == -1) {
                if (head.size() == 0) {
                    return null;
                }
                throw new EOFException();
            }
            head.write(c);
            if (c == '\r') {
                state = state == 2 ? 3 : 1;
            } else if (c == '\n' && (state == 1 || state == 3)) {
                state++;
            } else {
                state = 0;
            }
        }
        String s = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.substring(0, s.length() - 4);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int r = in.read(bytes, read, length - read);
            if (r == -1) {
                throw new EOFException();
            }
            read += r;
        }
        return bytes;
    }

    /** "N|" then N-1 bytes. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int n = 0;
        int c;
        while ((c = in.read()) != '|') {
            if (c < '0' || c > '9') {
                throw new IOException("bad frame length");
            }
            n = n * 10 + (c - '0');
        }
        return readFully(in, Math.max(0, n - 1));
    }

    private static void writeResponse(OutputStream out, byte[] body) throws IOException {
        byte[] prefix = ((body.length + 1) + "|").getBytes(StandardCharsets.US_ASCII);
        String header = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + (prefix.length + body.length) + "\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(prefix);
        out.write(body);
        out.flush();
    }

    /** Plain HTTP GETs: the ad image, video links handed out by k, and the dictionary files of m/z. */
    private void serveGet(OutputStream out, String path) throws IOException {
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.equals("/ad/click")) {
            body = "<html><body>Stand-in advertiser page</body></html>".getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else if (path.startsWith("/ad/")) {
            body = Media.adImage();
            type = "image/png";
        } else if (path.startsWith("/video/")) {
            synchronized (data) {
                Attachment a = data.attachments.get(path.substring("/video/".length()));
                if (a != null) {
                    body = a.bytes();
                    type = a.mime;
                }
            }
        } else if (path.startsWith("/dict/")) {
            body = "hello\nthanks\nmeeting\ntomorrow\nregards\n".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        String status = body == null ? "404 Not Found" : "200 OK";
        if (body == null) {
            body = new byte[0];
        }
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // ---------------------------------------------------------------- requests

    /** Answers one request payload; text answers are gzip-compressed, images and downloads are not. */
    byte[] handle(byte[] payload) {
        Request r = new Request(payload);
        String cmd = r.field(0);
        // images and downloads carry their status uncompressed
        boolean raw = "a".equals(cmd) || ("9".equals(cmd) && "1".equals(r.field(3)));
        try {
            if ("t".equals(cmd)) {
                return text(OK);
            }
            if ("j".equals(cmd)) {
                return login(r);
            }
            if ("s".equals(cmd)) {
                return register(r);
            }
            Account user;
            synchronized (data) {
                user = sessions.get(r.field(1));
            }
            if (user == null) {
                return raw ? raw(NO_SESSION, new byte[0]) : text(NO_SESSION);
            }
            if ("p".equals(cmd)) {
                return poll(user, r);
            }
            synchronized (data) {
                byte[] answer = command(cmd, user, r);
                if (cmd.matches("[d8567xu]")) { // read, deleted, sent, settings
                    data.save();
                }
                return answer;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return raw ? raw(FAILED, new byte[0]) : text(FAILED);
        }
    }

    private byte[] login(Request r) {
        String name = r.field(1);
        String password = r.field(2);
        synchronized (data) {
            Account a = data.account(name);
            if (a == null || !(a.password.equals(password) || a.token.equals(password))) {
                return text(BAD_LOGIN);
            }
            String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextInt() & 0xffffff);
            sessions.put(sid, a);
            List<String> fields = new ArrayList<String>();
            fields.add(sid);
            fields.add(a.token);
            fields.add(MailData.DICTIONARY_VERSION);
            fields.add("0");
            fields.addAll(a.addresses);
            String current = clientVersion;
            if (current != null && older(r.field(5), current)) {
                fields.add(0, current);
                fields.add(1, "http://" + HOST + ":" + port + "/download/midlet.jad");
                return text((byte) -1, fields.toArray(new String[0]));
            }
            return text(OK, fields.toArray(new String[0]));
        }
    }

    /** True when version a is below b, compared number by number ("1.0.9" < "1.1"). */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(x, i) - number(y, i);
            if (d != 0) {
                return d < 0;
            }
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    private byte[] register(Request r) {
        synchronized (data) {
            String address = r.field(1).trim().toLowerCase(Locale.ROOT);
            if (data.account(address) != null) {
                return text(ALREADY_REGISTERED);
            }
            if (address.indexOf('@') < 1 || r.field(2).length() == 0) {
                return text(FAILED);
            }
            data.addAccount(address, r.field(2));
            data.save();
            return text(OK);
        }
    }

    /** Long poll: answers as soon as the Inbox holds mail above the marker, or after wait seconds. */
    private byte[] poll(Account user, Request r) {
        long marker = r.number(2, -1);
        long wait = r.number(3, 0);
        long until = System.currentTimeMillis() + wait * 1000;
        synchronized (data) {
            int count;
            while ((count = user.inbox.newerThan(marker).size()) == 0 && !stopped) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    data.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return text(OK, String.valueOf(count), "0", "-1");
        }
    }

    private byte[] command(String cmd, Account user, Request r) {
        if ("1".equals(cmd)) {
            return text(OK, String.valueOf(user.folder(r.field(3)).notNewerThan(r.number(2, -1)).size()));
        }
        if ("o2".equals(cmd)) {
            Folder f = user.folder(r.field(4));
            List<Message> newer = f.newerThan(r.number(2, -1));
            int max = (int) r.number(3, newer.size());
            if (newer.size() > max) {
                newer = newer.subList(newer.size() - max, newer.size());
            }
            List<String> out = new ArrayList<String>();
            for (Message m : newer) {
                header(out, m, f.isSent());
                out.add(f.name);
            }
            return text(OK, out.toArray(new String[0]));
        }
        if ("2".equals(cmd)) {
            Folder f = user.folder(r.field(5));
            List<Message> older = f.notNewerThan(r.number(2, -1));
            int from = (int) r.number(3, 0);
            int to = (int) r.number(4, -1);
            List<String> out = new ArrayList<String>();
            for (int i = from; i <= to && i < older.size(); i++) {
                header(out, older.get(older.size() - 1 - i), !"Inbox".equals(r.field(5)));
            }
            return text(OK, out.toArray(new String[0]));
        }
        if ("q".equals(cmd)) {
            Message m = user.find(r.field(2));
            if (m == null) {
                return text(NO_MESSAGE);
            }
            return text(OK, m.owner, m.to, m.cc, m.bodyWithTags());
        }
        if ("d".equals(cmd)) {
            Message m = user.find(r.field(2));
            if (m == null) {
                return text(NO_MESSAGE);
            }
            if (m.state < 2) {
                m.state = 2;
            }
            return text(OK);
        }
        if ("8".equals(cmd)) {
            for (int i = 2; i < r.count(); i++) {
                Message m = user.find(r.field(i));
                if (m != null) {
                    user.inbox.messages.remove(m);
                    user.sent.messages.remove(m);
                }
            }
            return text(OK);
        }
        if ("l".equals(cmd)) {
            return search(user, r);
        }
        if ("5".equals(cmd) || "6".equals(cmd) || "7".equals(cmd)) {
            return send(cmd, user, r);
        }
        if ("v".equals(cmd)) {
            Message m = user.outbox.get(r.field(2));
            if (m == null) {
                return text(OK, "1");
            }
            List<String> out = new ArrayList<String>();
            out.add("0");
            shortRecord(out, m);
            return text(OK, out.toArray(new String[0]));
        }
        if ("9".equals(cmd)) {
            Attachment a = data.attachments.get(r.field(2));
            if ("1".equals(r.field(3))) {
                if (a == null) {
                    return raw(NO_ATTACHMENT, new byte[0]);
                }
                return raw(OK, a.bytes());
            }
            if (a == null) {
                return text(NO_ATTACHMENT);
            }
            return gzip(("0|" + a.text()).getBytes(StandardCharsets.UTF_8));
        }
        if ("b".equals(cmd)) {
            Attachment a = data.attachments.get(r.field(2));
            if (a == null) {
                return text(NO_ATTACHMENT);
            }
            return text(OK, String.valueOf(a.pages()));
        }
        if ("a".equals(cmd)) {
            return image(r);
        }
        if ("k".equals(cmd)) {
            Attachment a = data.attachments.get(r.field(2));
            if (a == null) {
                Message m = user.find(r.field(2));
                if (m != null) {
                    for (Attachment each : m.attachments) {
                        if (each.type == Attachment.VIDEO) {
                            a = each;
                        }
                    }
                }
            }
            if (a == null) {
                return text(NO_ATTACHMENT);
            }
            return gzip(("0|http://" + HOST + ":" + port + "/video/" + a.id).getBytes(StandardCharsets.UTF_8));
        }
        if ("e".equals(cmd)) {
            long used = 0;
            for (Message m : user.inbox.messages) {
                used += m.size();
            }
            for (Message m : user.sent.messages) {
                used += m.size();
            }
            return text(OK, String.format(Locale.ROOT, "%.1f", used / 1048576.0), String.valueOf(user.quotaMB));
        }
        if ("x".equals(cmd)) {
            user.deleteOldMail = "1".equals(r.field(2));
            user.keepDays = (int) r.number(3, user.keepDays);
            return text(OK);
        }
        if ("w".equals(cmd)) {
            // flag 0 is read by the client as "delete old mail"
            return gzip(("0|" + (user.deleteOldMail ? 0 : 1) + "|" + user.keepDays).getBytes(StandardCharsets.UTF_8));
        }
        if ("u".equals(cmd)) {
            int pairs = (int) r.number(2, 0);
            for (int i = 0; i < pairs; i++) {
                user.settings.put(r.field(4 + 2 * i), r.field(5 + 2 * i));
            }
            return text(OK);
        }
        if ("m".equals(cmd)) {
            List<String> out = new ArrayList<String>();
            out.add(MailData.DICTIONARY_VERSION);
            out.add(String.valueOf(MailData.DICTIONARIES.length));
            for (String[] d : MailData.DICTIONARIES) {
                out.add(dictionaryUrl(d[0]));
                out.add(d[0]);
                out.add(d[1]);
                out.add("");
            }
            return text(OK, out.toArray(new String[0]));
        }
        if ("z".equals(cmd)) {
            StringBuilder s = new StringBuilder("0");
            for (String[] d : MailData.DICTIONARIES) {
                if (r.field(3).length() == 0 || d[0].equals(r.field(3))) {
                    s.append('|').append(d[0]).append('|').append(d[1]).append('|').append(dictionaryUrl(d[0]));
                }
            }
            return gzip(s.toString().getBytes(StandardCharsets.UTF_8));
        }
        if ("z0".equals(cmd)) {
            for (String[] d : MailData.DICTIONARIES) {
                if (d[0].equals(r.field(2)) || d[1].equals(r.field(2))) {
                    return text(OK, dictionaryUrl(d[0]));
                }
            }
            return text(FAILED);
        }
        if ("y".equals(cmd)) {
            String adUrl = "http://" + HOST + ":" + port + "/ad/ad1.png";
            return text(OK, "ad1", adUrl, "http://" + HOST + ":" + port + "/ad/click", "Stand-in advertisement");
        }
        return text(FAILED);
    }

    private String dictionaryUrl(String language) {
        return "http://" + HOST + ":" + port + "/dict/" + language + ".txt";
    }

    private byte[] search(Account user, Request r) {
        String from = r.field(2).toLowerCase(Locale.ROOT);
        String subject = r.field(3).toLowerCase(Locale.ROOT);
        String body = r.field(4).toLowerCase(Locale.ROOT);
        int first = (int) r.number(5, 0);
        int last = (int) r.number(6, -1);
        Folder f = user.folder(r.field(7));
        boolean bySize = "size_sort".equals(r.field(8));
        List<Message> hits = new ArrayList<Message>();
        for (int i = f.messages.size() - 1; i >= 0; i--) {
            Message m = f.messages.get(i);
            boolean any = from.length() > 0 || subject.length() > 0 || body.length() > 0;
            if (!any || (from.length() > 0 && (m.from.toLowerCase(Locale.ROOT).contains(from) || m.to.toLowerCase(Locale.ROOT).contains(from)))
                    || (subject.length() > 0 && m.subject.toLowerCase(Locale.ROOT).contains(subject))
                    || (body.length() > 0 && m.body.toLowerCase(Locale.ROOT).contains(body))) {
                hits.add(m);
            }
        }
        if (bySize) {
            Collections.sort(hits, (a, b) -> Long.compare(b.size(), a.size()));
        }
        List<String> out = new ArrayList<String>();
        out.add(String.valueOf(hits.size()));
        for (int i = first; i <= last && i < hits.size(); i++) {
            header(out, hits.get(i), false);
        }
        return text(OK, out.toArray(new String[0]));
    }

    /** 5: uid, from, to, subject, body; 6 (reply) and 7 (forward): uid, original id, 0, to, subject, body. */
    private byte[] send(String cmd, Account user, Request r) {
        String outboxUid = r.field(2);
        Message done = user.outbox.get(outboxUid);
        if (done == null) {
            boolean isNew = "5".equals(cmd);
            int bodyField = isNew ? 6 : 7;
            String to = r.field(bodyField - 2);
            String subject = r.field(bodyField - 1);
            // the attach tags the client's composer writes (its uploads with local="true", a
            // forward's quoted ones) go: the mail lists its attachments itself (bodyWithTags)
            String body = r.field(bodyField).replaceAll("\n*<attach [^>]*>", "");
            List<Attachment> attachments = new ArrayList<Attachment>();
            for (Request.Part p : r.parts(bodyField)) {
                attachments.add(data.upload(p.name, p.bytes));
            }
            if (!isNew) {
                Message original = user.find(r.field(3));
                if (original != null) {
                    original.state = (byte) ("6".equals(cmd) ? 7 : 8);
                    if ("7".equals(cmd)) {
                        attachments.addAll(0, original.attachments);
                    }
                }
            }
            String[] split = to.split(",", 2);
            Message m = data.newMessage(user.address(), split[0].trim(), split.length > 1 ? split[1].trim() : "", subject, body, attachments);
            done = data.deliver(m);
            if (done == null) {
                // the sender is not a local account: should not happen for a logged-in user
                return text(FAILED);
            }
            user.outbox.put(outboxUid, done);
            data.notifyAll();
        }
        List<String> out = new ArrayList<String>();
        shortRecord(out, done);
        return text(OK, out.toArray(new String[0]));
    }

    /** a: sid, image id, zoom index 0..11 (25..300 %), rotation index 0..3, screen width, height. */
    private byte[] image(Request r) {
        String id = r.field(2);
        int zoom = (int) r.number(3, 3);
        int rotation = (int) r.number(4, 0);
        int width = (int) r.number(5, 240);
        int height = (int) r.number(6, 320);
        Attachment a = data.attachments.get(id);
        int page = -1;
        int cut = id.lastIndexOf('_');
        if (a == null && cut > 0) {
            a = data.attachments.get(id.substring(0, cut));
            try {
                page = Integer.parseInt(id.substring(cut + 1));
            } catch (NumberFormatException e) {
                a = null;
            }
            if (a != null && (page < 0 || page >= a.pages())) {
                a = null;
            }
        }
        if (a == null) {
            return raw(NO_ATTACHMENT, new byte[0]);
        }
        byte[] png = page >= 0 ? Media.page(page, zoom, rotation, width, height)
                : Media.scaled(a.bytes(), zoom, rotation, width, height);
        if (png == null) {
            return raw(FAILED, new byte[0]);
        }
        return raw(OK, png);
    }

    /** id, uid, attachments flag, account, date, subject-less short form used after 5/6/7 and v. */
    private static void shortRecord(List<String> out, Message m) {
        out.add(m.id);
        out.add(String.valueOf(m.uid));
        out.add(m.attachments.isEmpty() ? "0" : "1");
        out.add(m.owner);
        out.add(String.valueOf(m.date));
        out.add(String.valueOf(m.state));
        out.add(String.valueOf(m.size()));
        out.add(String.valueOf(m.attachmentKind()));
    }

    /** id, uid, attachments flag, account, from (or to for Sent), date, subject, state, size, kind. */
    private static void header(List<String> out, Message m, boolean sentForm) {
        out.add(m.id);
        out.add(String.valueOf(m.uid));
        out.add(m.attachments.isEmpty() ? "0" : "1");
        out.add(m.owner);
        out.add(sentForm ? m.recipients() : m.from);
        out.add(String.valueOf(m.date));
        out.add(m.subject);
        out.add(String.valueOf(m.state));
        out.add(String.valueOf(m.size()));
        out.add(String.valueOf(m.attachmentKind()));
    }

    // ---------------------------------------------------------------- answer encoding

    /** "status|f1|f2..." with '|' and '\' escaped in each field, gzip-compressed. */
    static byte[] text(byte status, String... fields) {
        StringBuilder s = new StringBuilder().append(status);
        for (String f : fields) {
            s.append('|').append(escape(f == null ? "" : f));
        }
        return gzip(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "status|" followed by raw bytes, not compressed (images, downloads). */
    static byte[] raw(byte status, byte[] bytes) {
        byte[] prefix = (status + "|").getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[prefix.length + bytes.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(bytes, 0, out, prefix.length, bytes.length);
        return out;
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '|' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }

    static byte[] gzip(byte[] bytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream z = new GZIPOutputStream(out);
            z.write(bytes);
            z.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
