/*
 * Stands in for the mail accounts and mailboxes the push e-mail service keeps for its users:
 * accounts with addresses, password and login token, Inbox and Sent with increasing uids, and the
 * attachments of every mail. It starts from the sample data in mailboxes.txt (placeholder content);
 * given -Dpushserver.state=FILE (./run gives it) it keeps all of it in FILE after each change and
 * starts from FILE when there is one, so the mailboxes survive a restart.
 */
package pushserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class MailData implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The file the state is kept in, or null (tests): nothing kept. */
    static final String STATE = System.getProperty("pushserver.state");
    static final String DICTIONARY_VERSION = "1";
    /** language, title */
    static final String[][] DICTIONARIES = { { "en", "English" }, { "de", "Deutsch" } };

    final List<Account> accounts = new ArrayList<Account>();
    final Map<String, Attachment> attachments = new HashMap<String, Attachment>();
    private long lastUid = 1000;
    private int lastAttachment = 0;

    /** The sample data: stubs/pushserver/mailboxes.txt, from the classpath or the working directory. */
    static MailData loadSample() throws IOException {
        InputStream in = MailData.class.getResourceAsStream("mailboxes.txt");
        if (in == null) {
            in = new FileInputStream(new File("stubs/pushserver/mailboxes.txt"));
        }
        try {
            MailData d = new MailData();
            d.read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            return d;
        } finally {
            in.close();
        }
    }

    /** The state kept in STATE by an earlier start, or the sample data when there is none. */
    static MailData load() throws IOException {
        if (STATE == null || !new File(STATE).exists()) {
            return loadSample();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(STATE))) {
            return (MailData) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /** Writes the state to STATE, through a new file moved over the old, so a kill while writing loses nothing. */
    void save() {
        if (STATE == null) {
            return;
        }
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Paths.get(STATE + ".new")))) {
                out.writeObject(this);
            }
            Files.move(Paths.get(STATE + ".new"), Paths.get(STATE), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Account account(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (Account a : accounts) {
            if (a.addresses.contains(n) || a.address().substring(0, a.address().indexOf('@')).equals(n)) {
                return a;
            }
        }
        return null;
    }

    Account addAccount(String address, String password) {
        // the same token after a restart of the server, so a phone's remembered login still works
        String login = address.toLowerCase(Locale.ROOT) + ' ' + password;
        long token = UUID.nameUUIDFromBytes(login.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        Account a = new Account(password, Long.toHexString(token & Long.MAX_VALUE));
        a.addresses.add(address.toLowerCase(Locale.ROOT));
        accounts.add(a);
        return a;
    }

    Message newMessage(String from, String to, String cc, String subject, String body, List<Attachment> parts) {
        Message m = new Message();
        m.from = from;
        m.to = to;
        m.cc = cc;
        m.subject = subject;
        m.body = body;
        m.date = System.currentTimeMillis() / 1000;
        m.attachments.addAll(parts);
        return m;
    }

    /**
     * Files a copy in the Inbox of every local recipient and in the Sent folder of a local sender.
     * Returns the Sent copy, or the first Inbox copy when the sender is not local.
     */
    Message deliver(Message m) {
        Message first = null;
        for (String address : addresses(m.to + "," + m.cc)) {
            Account a = account(address);
            if (a != null) {
                Message copy = copy(m, a, (byte) 1);
                a.inbox.messages.add(copy);
                if (first == null) {
                    first = copy;
                }
            }
        }
        Account sender = account(m.from);
        if (sender != null) {
            Message copy = copy(m, sender, (byte) 2);
            sender.sent.messages.add(copy);
            return copy;
        }
        return first;
    }

    private Message copy(Message m, Account owner, byte state) {
        Message c = newMessage(m.from, m.to, m.cc, m.subject, m.body, m.attachments);
        c.date = m.date;
        c.uid = ++lastUid;
        c.id = String.valueOf(c.uid);
        c.owner = owner.address();
        c.state = state;
        return c;
    }

    static List<String> addresses(String list) {
        List<String> out = new ArrayList<String>();
        for (String s : list.split("[,;]")) {
            String a = s.trim();
            int lt = a.indexOf('<');
            if (lt >= 0 && a.indexOf('>', lt) > lt) {
                a = a.substring(lt + 1, a.indexOf('>', lt));
            }
            if (a.length() > 0) {
                out.add(a.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /** An uploaded part of an outgoing mail; its type follows the file name as the client's does. */
    Attachment upload(String name, byte[] bytes) {
        Attachment a = register(name, Attachment.typeOf(name), bytes);
        if (a.type == Attachment.ZIP) {
            try {
                ZipInputStream z = new ZipInputStream(new java.io.ByteArrayInputStream(bytes));
                ZipEntry e;
                while ((e = z.getNextEntry()) != null) {
                    if (!e.isDirectory()) {
                        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = z.read(buf)) != -1) {
                            b.write(buf, 0, n);
                        }
                        String child = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                        a.children.add(register(child, Attachment.typeOf(child), b.toByteArray()));
                    }
                }
            } catch (IOException e) {
                // not a readable zip: kept as a plain file
            }
        }
        return a;
    }

    Attachment register(String name, int type, byte[] bytes) {
        Attachment a = new Attachment("a" + (++lastAttachment), name, type, bytes);
        attachments.put(a.id, a);
        return a;
    }

    // ---------------------------------------------------------------- sample data file

    /**
     * Lines: "account ADDRESS PASSWORD [ALIAS...]"; a mail starts with "mail", has "from", "to",
     * "cc", "date yyyy-MM-dd HH:mm" (UTC), "subject", "attach NAME KIND [ARGS]", "child NAME KIND
     * [ARGS]" (a part of the zip before it), then "body" and text lines up to a line ".".
     */
    private void read(BufferedReader in) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Message m = null;
        Attachment zip = null;
        String line;
        while ((line = in.readLine()) != null) {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            String[] w = t.split("\\s+");
            String rest = t.length() > w[0].length() ? t.substring(w[0].length()).trim() : "";
            if ("account".equals(w[0])) {
                Account a = addAccount(w[1], w[2]);
                for (int i = 3; i < w.length; i++) {
                    a.addresses.add(w[i].toLowerCase(Locale.ROOT));
                }
            } else if ("mail".equals(w[0])) {
                m = newMessage("", "", "", "", "", new ArrayList<Attachment>());
                zip = null;
            } else if ("from".equals(w[0])) {
                m.from = rest;
            } else if ("to".equals(w[0])) {
                m.to = rest;
            } else if ("cc".equals(w[0])) {
                m.cc = rest;
            } else if ("subject".equals(w[0])) {
                m.subject = rest;
            } else if ("date".equals(w[0])) {
                try {
                    m.date = format.parse(rest).getTime() / 1000;
                } catch (ParseException e) {
                    throw new IOException("bad date: " + line);
                }
            } else if ("attach".equals(w[0]) || "child".equals(w[0])) {
                Attachment a = sample(w, rest);
                if ("attach".equals(w[0])) {
                    m.attachments.add(a);
                    zip = a.type == Attachment.ZIP ? a : null;
                } else {
                    zip.children.add(a);
                    zip.content = Media.zip(zip.children);
                }
            } else if ("body".equals(w[0])) {
                StringBuilder body = new StringBuilder();
                while ((line = in.readLine()) != null && !".".equals(line)) {
                    body.append(body.length() > 0 ? "\n" : "").append(line);
                }
                m.body = body.toString();
                deliver(m);
            } else {
                throw new IOException("mailboxes.txt: unknown line: " + line);
            }
        }
    }

    /** NAME KIND [ARGS]: image WxH, text TEXT, pdf|doc PAGES TEXT, audio|voice SECONDS, video, zip. */
    private Attachment sample(String[] w, String rest) {
        String name = w[1];
        String kind = w[2];
        String[] split = rest.split("\\s+", 3);
        String args = split.length > 2 ? split[2] : "";
        if ("image".equals(kind)) {
            String[] size = args.split("x");
            return register(name, Attachment.IMAGE, Media.sampleImage(name, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        }
        if ("text".equals(kind)) {
            return register(name, Attachment.TEXT, args.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
        }
        if ("pdf".equals(kind) || "doc".equals(kind)) {
            int pages = Integer.parseInt(args.split("\\s+")[0]);
            String text = args.substring(args.indexOf(' ') + 1).replace("\\n", "\n");
            Attachment a = register(name, "pdf".equals(kind) ? Attachment.PDF : Attachment.DOC, Media.document(kind, text, pages));
            a.pageCount = pages;
            a.plainText = text;
            return a;
        }
        if ("audio".equals(kind) || "voice".equals(kind)) {
            return register(name, "voice".equals(kind) ? Attachment.VOICE : Attachment.AUDIO, Media.wav(Integer.parseInt(args)));
        }
        if ("video".equals(kind)) {
            return register(name, Attachment.VIDEO, Media.video());
        }
        if ("zip".equals(kind)) {
            return register(name, Attachment.ZIP, Media.zip(new ArrayList<Attachment>()));
        }
        throw new IllegalArgumentException("unknown attachment kind: " + kind);
    }
}

/** A user of the service. */
final class Account implements Serializable {
    private static final long serialVersionUID = 1L;
    final List<String> addresses = new ArrayList<String>();
    final String password;
    /** Handed out at login; the client may save it and send it as the password later. */
    final String token;
    final Folder inbox = new Folder("Inbox");
    final Folder sent = new Folder("Sent");
    /** outbox uid of the client -> the Sent copy, for the v check after an interrupted send */
    final Map<String, Message> outbox = new HashMap<String, Message>();
    final Map<String, String> settings = new LinkedHashMap<String, String>();
    boolean deleteOldMail = false;
    int keepDays = 30;
    int quotaMB = 100;

    Account(String password, String token) {
        this.password = password;
        this.token = token;
    }

    String address() {
        return addresses.get(0);
    }

    Folder folder(String name) {
        return "Sent".equals(name) ? sent : inbox;
    }

    Message find(String id) {
        for (Message m : inbox.messages) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        for (Message m : sent.messages) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }
}

/** Inbox or Sent: messages in arrival order (uids increasing). */
final class Folder implements Serializable {
    private static final long serialVersionUID = 1L;
    final String name;
    final List<Message> messages = new ArrayList<Message>();

    Folder(String name) {
        this.name = name;
    }

    boolean isSent() {
        return "Sent".equals(name);
    }

    /** uid > marker, oldest first */
    List<Message> newerThan(long marker) {
        List<Message> out = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.uid > marker) {
                out.add(m);
            }
        }
        return out;
    }

    /** uid <= marker (all when the client has none, marker -1), oldest first */
    List<Message> notNewerThan(long marker) {
        if (marker < 0) {
            return new ArrayList<Message>(messages);
        }
        List<Message> out = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.uid <= marker) {
                out.add(m);
            }
        }
        return out;
    }
}

/** One copy of a mail in one user's folder. */
final class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    String id;
    long uid;
    /** the address of the user whose folder holds this copy */
    String owner = "";
    String from;
    String to;
    String cc;
    String subject;
    String body;
    /** epoch seconds */
    long date;
    /** 1 unread, 2 read, 7 replied, 8 forwarded */
    byte state;
    final List<Attachment> attachments = new ArrayList<Attachment>();

    long size() {
        long size = body.getBytes(StandardCharsets.UTF_8).length + subject.length();
        for (Attachment a : attachments) {
            size += a.bytes().length;
        }
        return size;
    }

    String recipients() {
        return cc.length() > 0 ? to + ", " + cc : to;
    }

    /** 0 none or no voice mail, 1 only voice mails, 2 voice mails and other parts */
    int attachmentKind() {
        boolean voice = false;
        boolean other = false;
        for (Attachment a : attachments) {
            if (a.type == Attachment.VOICE) {
                voice = true;
            } else {
                other = true;
            }
        }
        return voice ? (other ? 2 : 1) : 0;
    }

    /** The body as the client shows it: the text, then one attach tag per line (a zip's parts follow it). */
    String bodyWithTags() {
        StringBuilder b = new StringBuilder(body);
        for (Attachment a : attachments) {
            b.append('\n');
            a.appendTag(b, false);
            for (Attachment c : a.children) {
                c.appendTag(b, true);
            }
        }
        return b.toString();
    }
}

/** An attachment, with the type codes of the client's AttachmentItem. */
final class Attachment implements Serializable {
    private static final long serialVersionUID = 1L;
    static final int IMAGE = 0, TEXT = 1, PDF = 2, DOC = 3, PPT = 4, VIDEO = 5, RAR = 6, ZIP = 7, XLS = 10,
            VOICE = 11, AUDIO = 12, OTHER = -1;

    final String id;
    final String name;
    final int type;
    final String mime;
    byte[] content;
    int pageCount = 1;
    String plainText;
    final List<Attachment> children = new ArrayList<Attachment>();

    Attachment(String id, String name, int type, byte[] content) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.content = content;
        this.mime = mimeOf(name, type);
    }

    byte[] bytes() {
        return content;
    }

    int pages() {
        return pageCount;
    }

    /** What the client shows for "as text". */
    String text() {
        if (plainText != null) {
            return plainText;
        }
        if (type == TEXT || type == OTHER) {
            return new String(content, StandardCharsets.UTF_8);
        }
        StringBuilder s = new StringBuilder(name);
        for (Attachment c : children) {
            s.append('\n').append(c.name);
        }
        return s.toString();
    }

    void appendTag(StringBuilder b, boolean child) {
        b.append("<attach id=\"").append(id).append("\" name=\"").append(name).append("\" size=\"")
                .append(content.length).append("\" type=\"").append(type).append("\" mimetype=\"").append(mime);
        if (child) {
            b.append("\" child=\"1");
        }
        b.append("\">");
    }

    static int typeOf(String name) {
        if (name.startsWith("VoiceMail")) {
            return VOICE;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.matches("bmp|gif|jpeg|jpg|png")) {
            return IMAGE;
        }
        if (ext.matches("txt|text|log|csv|htm|html|xml|java|c|h")) {
            return TEXT;
        }
        if (ext.equals("pdf")) {
            return PDF;
        }
        if (ext.matches("doc|docx|rtf|odt")) {
            return DOC;
        }
        if (ext.matches("ppt|pptx|pps|odp")) {
            return PPT;
        }
        if (ext.equals("rar")) {
            return RAR;
        }
        if (ext.equals("zip")) {
            return ZIP;
        }
        if (ext.matches("xls|xlsx|ods")) {
            return XLS;
        }
        if (ext.matches("amr|au|mid|mp3|wav|aiff")) {
            return AUDIO;
        }
        if (ext.matches("3gp|mp4|mpg|mpeg|mov|avi")) {
            return VIDEO;
        }
        return OTHER;
    }

    private static String mimeOf(String name, int type) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (type) {
        case IMAGE:
            return ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : "image/jpeg";
        case TEXT:
            return "text/plain";
        case PDF:
            return "application/pdf";
        case DOC:
            return "application/msword";
        case PPT:
            return "application/vnd.ms-powerpoint";
        case VIDEO:
            return ext.equals("3gp") ? "video/3gpp" : "video/mpeg";
        case RAR:
            return "application/x-rar-compressed";
        case ZIP:
            return "application/zip";
        case XLS:
            return "application/vnd.ms-excel";
        case VOICE:
        case AUDIO:
            return ext.equals("amr") ? "audio/amr" : ext.equals("mp3") ? "audio/mpeg" : "audio/x-wav";
        default:
            return "application/octet-stream";
        }
    }
}
