/*
 * Talks to a mail server over a text protocol whose fields are separated by '|'. Each public
 * operation builds a request made of a one-character command, the session key and its fields. The
 * request goes through sendRequest over one lazily created socket or HTTP transport, and the reply
 * is read with a Tokenizer whose first token is a status. Static state (session key, folder names,
 * account record, charset, transport mode) is shared by every instance, and getInstance hands out
 * a singleton that is replaced once it is closed. login must succeed before the other requests,
 * because it sets the session key. Any request answered with status 3 is re-logged-in, rewritten
 * with the new key and sent once more. Requests that carry a cache key are answered from
 * RecordCache when possible, and a pending BackgroundFetcher is awaited before the next send.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MailClient {
    /**
     * Milliseconds copied into each new instance's timeout. INSTANCE is built during class
     * initialisation while this is still 0, so its timeout only becomes 30000 when configure calls
     * setTimeout(30, false).
     */
    protected static int defaultTimeout;
    /**
     * Host, sender, recipient and subject handed to each new transport; login rewrites and saves
     * them when the server answers status 17.
     */
    private static AccountRecord accountRecord;
    /**
     * Sent as the last login field, and only when it is neither null nor empty.
     */
    private static String extraInfo = null;
    /**
     * Set by applyLogin. Every session request places it directly after the command and the first
     * '|', and rebuildWithSession depends on that layout when it swaps in a new key.
     */
    private static String sessionKey = "";
    /**
     * Refilled on each login from the trailing tokens of the reply; element 0 is used as the
     * sender address of outgoing and sent messages.
     */
    private static Vector folderNames = new Vector();
    /**
     * Encoding used both to turn requests into bytes and to decode replies, set by configure.
     */
    private static String charset;
    /**
     * Holds the two extra tokens returned with login status -1; getLoginData exposes it.
     */
    private static String[] loginInfo;
    /**
     * Time of the last login in seconds since the epoch, read by fetchListCursor; until a login it
     * is Long.MAX_VALUE.
     */
    private static Long lastActivity = new Long(Long.MAX_VALUE);
    /**
     * Monitor held for the whole download loop in downloadMessages.
     */
    private static Object countLock = new Object();
    /**
     * closed only ever holds one of these two shared objects, so it can also serve as a monitor in
     * close and sendRequest.
     */
    private static final Boolean falseValue = new Boolean(false);
    private static final Boolean trueValue = new Boolean(true);
    /**
     * Set to trueValue by close. After that, sendRequest throws status 62 and getInstance builds a
     * replacement instance.
     */
    private Boolean closed;
    /**
     * Created lazily in sendRequest and reused while it stays open; setting it to null forces a
     * fresh transport of the current mode on the next send.
     */
    protected HttpConnection2 connection;
    private long timeout;
    /**
     * Passed to each requestAndWait call.
     */
    private boolean keepAlive;
    /**
     * Background fetch started by prefetchMessage or prefetchImage; the next send waits on it and
     * then clears it.
     */
    private BackgroundFetcher fetcher;
    /**
     * When true, cache reads show a status-bar notice; every instance built by the class itself
     * passes true.
     */
    private boolean debug;
    /**
     * Transport choice: 1 builds an HttpTransport, any other value a SocketTransport, and -1 makes
     * sendRequest run updateConnectionMode first.
     */
    private static byte transportMode = -1;
    public String currentUsername;
    /**
     * The separator set handed to StringUtils.escape by escapeField.
     */
    private static final String SEPARATOR = new String(new char[]{'|'});
    /**
     * Configuration value: 1 forces transport mode 0, 2 forces mode 1, and any other value lets
     * updateConnectionMode probe and remember a mode.
     */
    private static byte connectionType = (byte) Midlet
            .getConfigurationPropertyInt("connection_type");
    private static MailClient INSTANCE = new MailClient(true);

    /**
     * Starts open, with no connection or fetcher; the 60000 ms timeout is immediately replaced by
     * defaultTimeout.
     */
    public MailClient() {
        this.closed = falseValue;
        this.connection = null;
        this.timeout = 60000L;
        this.keepAlive = false;
        this.fetcher = null;
        this.debug = false;
        this.timeout = (long) defaultTimeout;
    }

    public MailClient(boolean debug) {
        this();
        this.debug = debug;
    }

    /**
     * A saved AccountRecord that is already complete wins over the arguments; the arguments are
     * stored only when the loaded record is incomplete. Call this before any request, since
     * sendRequest reads accountRecord and charset.
     */
    public static void configure(String host, String sender, String to,
            String subject, String charsetValue, String extra) {
        accountRecord = new AccountRecord();
        if (!accountRecord.isComplete()) {
            accountRecord.host = host;
            accountRecord.sender = sender;
            accountRecord.recipient = to;
            accountRecord.subject = subject;
            accountRecord.save();
        }

        defaultTimeout = 30000;
        extraInfo = extra;
        charset = charsetValue;
        INSTANCE.setTimeout(30, false);
    }

    /**
     * A closed singleton is swapped for a fresh debug instance, so callers never receive an
     * instance that rejects every request.
     */
    public static synchronized MailClient getInstance() {
        synchronized (INSTANCE.closed) {
            if (INSTANCE.closed) {
                INSTANCE = new MailClient(true);
            }
        }

        return INSTANCE;
    }

    /**
     * Example: seconds 30 gives 30000 ms. The multiplication is done in int before widening to
     * long.
     */
    public synchronized void setTimeout(int seconds, boolean keepAlive) {
        this.timeout = (long) (seconds * 1000);
        this.keepAlive = keepAlive;
    }

    /**
     * Picks transportMode. A fixed connectionType decides it outright; otherwise the value saved
     * in AppSettings (through its font-size accessors) is reused unless it is -1 or force is set,
     * in which case a ping is tried first on mode 0. Only a failure with code 63 falls back to a
     * ping on mode 1; any other code propagates. A successful probe is saved for later runs.
     */
    private synchronized void updateConnectionMode(boolean force) {
        AppSettings settings = AppSettings.load();
        if (connectionType == 1 || connectionType == 2) {
            transportMode = connectionType == 1 ? (byte) 0 : (byte) 1;
        } else if (settings.getFontSize() == -1 || force) {
            // Setting the mode before ping keeps sendRequest from calling this method again, since
            // it only probes while the mode is -1.
            transportMode = 0;

            byte mode;
            try {
                // Dropped so sendRequest builds a transport of the mode being probed instead of
                // reusing the old one.
                this.connection = null;
                this.ping();
                mode = transportMode;
            } catch (LocalizedException e) {
                LocalizedException ex = e;
                if (e.code != 63) {
                    throw ex;
                }

                this.connection = null;
                transportMode = 1;
                this.ping();
                mode = transportMode;
            } finally {
                // If both probes throw, the mode stays -1 and the next sendRequest probes again;
                // on success the mode is restored two lines below.
                transportMode = -1;
            }

            transportMode = mode;
            settings.setFontSize(mode);
            settings.save();
        } else {
            transportMode = settings.getFontSize();
        }

    }

    /**
     * Sends the bare "t" command; the reply is not inspected, so only an exception marks the
     * transport as unusable.
     */
    private synchronized void ping() {
        StringBuffer buffer = new StringBuffer(2);
        buffer.append('t');
        this.sendRaw(buffer);
    }

    /**
     * Request layout is "j|user|pass|remember|localSeconds|loggedInUser", with extraInfo appended
     * when present. Statuses 0 and -1 install the session through applyLogin, and -1 first keeps
     * two extra tokens in loginInfo. Status 17 carries a new host, sender, recipient and subject,
     * which are saved before the connection is shut down and login is repeated against them. Any
     * other status is returned unchanged.
     */
    public final synchronized byte login(AccountRecord2 accountInfo,
            String loggedInUser) {
        StringBuffer buffer;
        synchronized (lastActivity) {
            lastActivity = new Long(System.currentTimeMillis() / 1000L);
        }

        int requestSize = accountInfo.username.length()
                + accountInfo.password.length() + 20;
        buffer = new StringBuffer(requestSize);
        buffer.append('j');
        buffer.append('|');
        buffer.append(escapeField(accountInfo.username));
        buffer.append('|');
        buffer.append(escapeField(accountInfo.password));
        buffer.append('|');
        buffer.append(accountInfo.remember ? 1 : 0);
        buffer.append('|');
        // The hour is added only when daylight time is in effect now.
        buffer.append(Long
                .toString((new Date().getTime() + TimeZone.getDefault()
                        .getRawOffset()) / 1000L
                        + (TimeFormat.daylightAt(System.currentTimeMillis()) != 0 ? 3600 : 0)));
        buffer.append('|');
        // When no user is given, the field carries 9999.
        buffer.append(escapeField(loggedInUser == null ? "9999"
                : loggedInUser));
        if (extraInfo != null && !"".equals(extraInfo)) {
            buffer.append('|');
            buffer.append(extraInfo);
        }

        // Sent through sendRaw rather than request, so a status 3 reply is not retried here; this
        // keeps rebuildWithSession, which calls login, from re-entering the retry path.
        buffer = new StringBuffer(this.decodeResponse(this.sendRaw(buffer)));
        Tokenizer tokenizer = new Tokenizer(buffer.toString());
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) == 0) {
            this.applyLogin(accountInfo, tokenizer);
        } else if (status == -1) {
            loginInfo = new String[2];
            loginInfo[0] = tokenizer.next();
            loginInfo[1] = tokenizer.next();
            this.applyLogin(accountInfo, tokenizer);
        } else if (status == 17) {
            accountRecord.host = tokenizer.next();
            accountRecord.sender = tokenizer.next();
            accountRecord.recipient = tokenizer.next();
            accountRecord.subject = tokenizer.next();
            accountRecord.save();
            // The current connection still points at the old host, so it is shut down and cleared
            // before the recursive login builds one from the saved record.
            this.connection.shutdown();
            this.connection = null;
            status = this.login(accountInfo, loggedInUser);
        }

        return status;
    }

    /**
     * Request layout is "s|old|new|base", where base is storeName cut at its first underscore; for
     * example "acct_2" becomes "acct". It goes through sendRaw without a session key, and statuses
     * 0 and 33 both call resetLogin.
     */
    public final byte verify(String oldPassword, String newPassword,
            String storeName) {
        int requestSize = oldPassword.length() + newPassword.length() + 10;
        String effectiveStoreName = storeName;
        int index;
        if ((index = storeName.indexOf("_")) != -1) {
            effectiveStoreName = storeName.substring(0, index);
        }

        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('s');
        buffer.append('|');
        buffer.append(escapeField(oldPassword));
        buffer.append('|');
        buffer.append(escapeField(newPassword));
        buffer.append('|');
        buffer.append(escapeField(effectiveStoreName));
        buffer = new StringBuffer(this.decodeResponse(this.sendRaw(buffer)));
        Tokenizer tokenizer = new Tokenizer(buffer.toString());
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) == 0 || status == 33) {
            resetLogin();
        }

        return status;
    }

    /**
     * Saves a fresh AccountRecord2 with secure set to true.
     */
    public static void resetLogin() {
        AccountRecord2 account = new AccountRecord2();
        account.secure = true;
        account.save();
    }

    /**
     * Passing true re-probes the transport even when a mode is already saved.
     */
    public final void setConnectionMode(boolean force) {
        this.updateConnectionMode(force);
    }

    public static String[] getLoginData() {
        return loginInfo;
    }

    public static Vector getFolderNames() {
        return folderNames;
    }

    /**
     * Request layout is "u|key|count|2" followed by a key and value pair per row; for example
     * {{"a","b"}} becomes "u|KEY|1|2|a|b". Values are not escaped, and a non-zero status throws.
     */
    public final synchronized void updateFields(String[][] fields) {
        int requestSize = sessionKey.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('u');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(fields.length);
        buffer.append('|');
        buffer.append(2);

        for (int i = 0; i < fields.length; ++i) {
            buffer.append('|');
            buffer.append(fields[i][0]);
            buffer.append('|');
            buffer.append(fields[i][1]);
        }

        byte status = Byte
                .parseByte(this.request(buffer).next());
        if (status != 0) {
            throw new LocalizedException(status);
        }
    }

    /**
     * Request is "v|key|store"; the reply's second token is returned, narrowed to a byte.
     */
    public final synchronized byte queryStatus(String storeName) {
        int requestSize = sessionKey.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('v');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(storeName);
        Tokenizer tokenizer = this.request(buffer);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) != 0) {
            throw new LocalizedException(status);
        } else {
            return (byte) Integer.parseInt(tokenizer.next());
        }
    }

    /**
     * The store name comes from the inbox store for "Inbox" and from the sent store for any other
     * folder name.
     */
    public final synchronized int getFolderId(String folderName) {
        int requestSize = sessionKey.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('1');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        if (folderName.equals("Inbox")) {
            buffer.append(MessageStore.getInboxStore().getStoreName());
        } else {
            buffer.append(MessageStore.getSentStore().getStoreName());
        }

        buffer.append('|');
        buffer.append(folderName);
        Tokenizer tokenizer = this.request(buffer);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) != 0) {
            throw new LocalizedException(status);
        } else {
            return Integer.parseInt(tokenizer.next());
        }
    }

    /**
     * Request is "o2|key|store|maxRecords2|folder". Records are parsed until the reply runs out of
     * tokens, each record ending with its own folder token. Only messages from a folder other than
     * "Sent" are counted, so "Sent" always returns 0. Contacts are persisted once, after the last
     * record.
     */
    public final synchronized int downloadMessages(String folderName) {
        int count = 0;

        int total;
        synchronized (countLock) {
            int requestSize = sessionKey.length() + 15;
            StringBuffer buffer;
            (buffer = new StringBuffer(requestSize)).append("o2");
            buffer.append('|');
            buffer.append(sessionKey);
            buffer.append('|');
            if (folderName.equals("Inbox")) {
                buffer.append(MessageStore.getInboxStore().getStoreName());
            } else {
                buffer.append(MessageStore.getSentStore().getStoreName());
            }

            buffer.append('|');
            buffer.append(MessageStore.maxRecords2);
            buffer.append('|');
            buffer.append(folderName);
            Tokenizer tokenizer = this.request(buffer);
            byte status;
            if ((status = Byte.parseByte(tokenizer.next())) != 0) {
                throw new LocalizedException(status);
            }

            boolean firstPacket = true;

            while (true) {
                if (!tokenizer.hasNext()) {
                    ContactStore.getInstance().persist();
                    total = count;
                    break;
                }

                EmailMessage message;
                if ("Sent".equals(folderName)) {
                    message = parseMessage(tokenizer, true);
                    MessageStore.getSentStore().store(message, false);
                } else {
                    message = parseMessage(tokenizer, false);
                    // firstPacket is true only for the first inbox message of this download.
                    MessageStore.getInboxStore().store(message, firstPacket);
                    firstPacket = false;
                    ++count;
                }
            }
        }

        return total;
    }

    /**
     * Reads only the local message store; no request is sent.
     */
    public final synchronized Vector getCachedMessages(String folderName,
            int startIndex, int endIndex) {
        if (this.debug) {
            StatusBar.getInstance().show(Localizer.findKey("ACCESING_MEMORY"));
        }

        return folderName.equals("Sent") ? MessageStore.getSentStore().load(
                startIndex, endIndex) : MessageStore.getInboxStore().load(
                startIndex, endIndex);
    }

    /**
     * Request is "2|key|store|start|end|folder". Each returned message is stored at consecutive
     * positions from startIndex; for example start 10 with three replies fills positions 10, 11
     * and 12.
     */
    public final synchronized Vector fetchMessages(String folderName,
            int startIndex, int endIndex) {
        Vector messages = new Vector();
        MessageStore store;
        if (folderName.equals("Inbox")) {
            store = MessageStore.getInboxStore();
        } else {
            store = MessageStore.getSentStore();
        }

        int requestSize = sessionKey.length() + 20;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('2');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(store.getStoreName());
        buffer.append('|');
        buffer.append(startIndex);
        buffer.append('|');
        buffer.append(endIndex);
        buffer.append('|');
        buffer.append(folderName);
        Tokenizer tokenizer = this.request(buffer);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) == 0) {
            int idx = startIndex;

            while (tokenizer.hasNext()) {
                EmailMessage message = parseMessage(tokenizer, folderName);
                messages.addElement(message);
                store.store(message, idx);
                ++idx;
            }

            ContactStore.getInstance().persist();
            return messages;
        } else {
            throw new LocalizedException(status);
        }
    }

    /**
     * Request is "l|key|sender|subject|body|start|end|store", with null criteria sent as empty
     * fields. Parsed matches are appended to results as inbox messages, and the server's total
     * from the second token is returned, which can be larger than the number appended.
     */
    public final synchronized int searchMessages(String storeName,
            EmailSummary email, int startIndex, int endIndex,
            Vector results) {
        int requestSize = sessionKey.length() + 15;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('l');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(escapeField(email.sender == null ? "" : email.sender));
        buffer.append('|');
        buffer.append(escapeField(email.subject == null ? "" : email.subject));
        buffer.append('|');
        buffer.append(escapeField(email.body == null ? "" : email.body));
        buffer.append('|');
        buffer.append(startIndex);
        buffer.append('|');
        buffer.append(endIndex);
        buffer.append('|');
        buffer.append(storeName);
        Tokenizer tokenizer = this.request(buffer);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) == 0) {
            int matchCount = Integer.parseInt(tokenizer.next());

            while (tokenizer.hasNext()) {
                results.addElement(parseMessage(tokenizer, "Inbox"));
            }

            ContactStore.getInstance().persist();
            return matchCount;
        } else {
            throw new LocalizedException(status);
        }
    }

    /**
     * Sends "q|key|id" cached under "email-<id>", so a stored or prefetched reply is used without
     * a round trip. The reply's sender, recipient and remoteId are lowercased and the body is set.
     * The message always goes into the inbox store and its addresses are recorded as known
     * domains.
     */
    public final synchronized void fetchBody(EmailMessage message,
            boolean autoDownload) {
        String storeKey = buildEmailKey(message.id);
        Tokenizer tokenizer = this.request(buildMessageRequest(message.id),
                storeKey, true);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) != 0) {
            throw new LocalizedException(status);
        }

        message.sender = tokenizer.next().toLowerCase();
        message.to = tokenizer.next().toLowerCase();
        message.remoteId = tokenizer.next().toLowerCase();
        message.body = tokenizer.next();
        // Auto-download marks the message with status 2 and queues its id; a failure to queue is
        // swallowed so the body is still stored.
        if (autoDownload && message.isValidStatus()) {
            message.status = 2;

            try {
                PendingOperationStore.getInstance().enqueue(
                        new StringRecord2(message.id));
            } catch (Exception exception) {
            }
        }

        MessageStore.getInboxStore().store(message);
        ContactStore.getInstance().addKnownDomain(message.to);
        ContactStore.getInstance().addKnownDomain(message.remoteId);
        ContactStore.getInstance().persist();
    }

    /**
     * Builds the same key and request as fetchBody, so the background result can be reused. Any
     * later send waits for it first.
     */
    public final synchronized void prefetchMessage(String messageId) {
        String storeKey = buildEmailKey(messageId);
        StringBuffer msgRequest = buildMessageRequest(messageId);
        this.fetcher = new BackgroundFetcher(this, storeKey, msgRequest, true);
    }

    /**
     * Uses the first folder name as the sender, so a login must have filled folderNames
     * beforehand.
     */
    public final synchronized byte submitMessage(String storeName,
            String destination, String subject, String body,
            Vector attachments) {
        return submitMessageInternal(storeName,
                (String) folderNames.elementAt(0), destination, subject, body,
                attachments);
    }

    /**
     * Request is "5|key|store|from|to|subject|body". When attachments are present it goes through
     * the attachment path, and on status 0 the reply's remaining tokens become a new entry in the
     * sent store.
     */
    private synchronized byte submitMessageInternal(String storeName,
            String senderAddress,
            String destination, String subject,
            String body, Vector attachments) {
        ContactStore.getInstance().addKnownDomain(senderAddress);
        ContactStore.getInstance().addKnownDomain(destination);
        ContactStore.getInstance().persist();
        int requestSize = sessionKey.length() + senderAddress.length()
                + destination.length() + subject.length() + body.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize + 64)).append('5');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(storeName);
        buffer.append('|');
        buffer.append(escapeField(senderAddress));
        buffer.append('|');
        buffer.append(escapeField(destination));
        buffer.append('|');
        buffer.append(escapeField(subject));
        buffer.append('|');
        buffer.append(escapeField(body));
        Tokenizer tokenizer;
        if (attachments != null && attachments.size() > 0) {
            tokenizer = this.request(buffer, null, false, attachments);
        } else {
            tokenizer = this.request(buffer);
        }

        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) == 0) {
            addSentMessage(tokenizer, senderAddress, destination, subject);
        }

        return status;
    }

    /**
     * Command '6'; sendReplyMessage differs only by using '7'.
     */
    public final synchronized byte sendMessage(String storeName,
            String destination, String subject, String body, String recipient,
            Vector attachments) {
        return this.sendCommand('6', storeName, destination, subject, body,
                recipient, attachments);
    }

    public final synchronized byte sendReplyMessage(String storeName,
            String destination, String subject, String body, String recipient,
            Vector attachments) {
        return this.sendCommand('7', storeName, destination, subject, body,
                recipient, attachments);
    }

    /**
     * Request is "8|key" followed by each message id unescaped; an empty vector sends just
     * "8|key". On success the messages are removed from the sent store when the folder is "Sent",
     * otherwise (including null) from the inbox store.
     */
    public final synchronized void deleteMessages(Vector messages,
            String folderName) {
        int requestSize = sessionKey.length() + messages.size() * 15;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize + 16)).append('8');
        buffer.append('|');
        buffer.append(sessionKey);
        int size = messages.size();

        for (int i = 0; i < size; ++i) {
            buffer.append('|');
            buffer.append(((EmailMessage) messages.elementAt(i)).id);
        }

        byte status;
        if ((status = Byte.parseByte(this.request(buffer)
                .next())) != 0) {
            throw new LocalizedException(status);
        }

        if ("Sent".equals(folderName)) {
            MessageStore.getSentStore().removeMessages(messages);
        } else {
            MessageStore.getInboxStore().removeMessages(messages);
        }
    }

    /**
     * Request is "9|key|params|0"; unlike the other requests, its reply is tokenized with a second
     * argument of 2. The second token is returned.
     */
    public final synchronized String queryText(String params) {
        int requestSize = sessionKey.length() + params.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize + 16)).append('9');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(params);
        buffer.append('|');
        buffer.append("0");
        Tokenizer tokenizer = this.request(buffer, null, false, null, 2);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) != 0) {
            throw new LocalizedException(status);
        } else {
            return tokenizer.next();
        }
    }

    /**
     * Sent through send directly, with a cache key of the form "image-id-w-h-option-format", so
     * the raw bytes can be split by hand. A status 3 reply is resent once with a new session.
     */
    public final synchronized Image fetchImage(String id, int width, int height,
            short option, short format) {
        String cacheKey = buildImageKey(id, width, height, option, format);
        StringBuffer buffer = buildImageRequest(id, width, height, option, format);
        byte[] data = this.send(cacheKey, buffer, false);
        if (parseStatus(data) == 3) {
            buffer = this.rebuildWithSession(buffer);
            data = this.send(cacheKey, buffer, false);
        }

        // The response holds a status, a '|' separator, then the image bytes.
        int dataOffset = 0;
        boolean found = false;
        StringBuffer headerBuffer = new StringBuffer();
        int length = data.length;

        // The loop increments past the separator before stopping. For example, "0|" followed by
        // image bytes finds '|' at index 1 and leaves dataOffset at 2.
        for (; dataOffset < length && !found; ++dataOffset) {
            char ch = (char) data[dataOffset];
            if (!(found = '|' == ch)) {
                headerBuffer.append(ch);
            }
        }

        byte status;
        if ((status = Byte.parseByte(headerBuffer.toString())) == 0) {
            return Image.createImage(data, dataOffset, data.length - dataOffset);
        } else {
            throw new LocalizedException(status);
        }
    }

    /**
     * Same key and request as fetchImage, so the background result feeds its cache or wait.
     */
    public final synchronized void prefetchImage(String id, int width,
            int height, short option, short format) {
        String storeKey = buildImageKey(id, width, height, option,
                format);
        StringBuffer imgRequest = buildImageRequest(id, width, height,
                option, format);
        this.fetcher = new BackgroundFetcher(this, storeKey, imgRequest, false);
    }

    /**
     * Request is "b|key|id", cached under "attachment-<id>"; the size is the reply's second token.
     */
    public final synchronized int getAttachmentSize(
            String attachmentId) {
        String attachmentKey = buildAttachmentKey(attachmentId);
        int requestSize = sessionKey.length() + attachmentId.length() + 16;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('b');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(attachmentId);
        Tokenizer tokenizer = this.request(buffer, attachmentKey, true);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) != 0) {
            throw new LocalizedException(status);
        } else {
            return Integer.parseInt(tokenizer.next());
        }
    }

    /**
     * Request is "d|key|name|1"; a non-zero status throws.
     */
    public final synchronized void removeFolder(String accountName) {
        String storeName = accountName;
        int requestSize = sessionKey.length() + 10;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('d');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(storeName);
        buffer.append('|');
        buffer.append('1');
        byte status;
        if ((status = Byte
                .parseByte(this.request(buffer).next())) != 0) {
            throw new LocalizedException(status);
        }
    }

    /**
     * Request is "p|key|inboxStore|start|0". The reply gives count, an update time and a selected
     * index. expired is true when the update time is older than the seconds elapsed since the last
     * login; for example, a login at 1000 and now 1600 give 600, so 500 is expired. A time of -1
     * becomes Integer.MAX_VALUE and is never expired.
     */
    public final synchronized ListCursor fetchListCursor(int startIndex) {
        int requestSize = sessionKey.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('p');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(MessageStore.getInboxStore().getStoreName());
        buffer.append('|');
        buffer.append(startIndex);
        buffer.append('|');
        buffer.append(0);
        Tokenizer tokenizer = this.request(buffer);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) != 0) {
            throw new LocalizedException(status);
        } else {
            ListCursor cursor = new ListCursor();
            cursor.count = Integer.parseInt(tokenizer.next());
            synchronized (lastActivity) {
                int updated = Integer.parseInt(tokenizer.next());
                long lastActivityValue = lastActivity;
                cursor.updatedAt = updated == -1 ? Integer.MAX_VALUE : updated;
                long now = System.currentTimeMillis() / 1000L;
                cursor.expired = cursor.updatedAt < now - lastActivityValue;
                cursor.selectedIndex = Integer.parseInt(tokenizer
                        .next());
                return cursor;
            }
        }
    }

    /**
     * Request is "e|key"; the two tokens after the status are returned.
     */
    public final synchronized String[] getLoginInfo() {
        int requestSize = sessionKey.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('e');
        buffer.append('|');
        buffer.append(sessionKey);
        Tokenizer tokenizer = this.request(buffer);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) != 0) {
            throw new LocalizedException(status);
        }

        String[] info = new String[2];

        for (int idx = 0; idx < 2; ++idx) {
            info[idx] = tokenizer.next();
        }

        return info;
    }

    /**
     * Not synchronized on the instance, so it can run while another thread is blocked inside
     * requestAndWait and cancel that transfer; later sends then fail with status 62.
     */
    public final void close() {
        synchronized (this.closed) {
            if (this.connection != null) {
                this.connection.cancel();
            }

            this.closed = trueValue;
        }
    }

    /**
     * Saves a fresh AccountRecord2 with persist set to false.
     */
    public final synchronized void triggerFullSync() {
        AccountRecord2 record = new AccountRecord2();
        record.persist = false;
        record.save();
    }

    public final synchronized void checkAutostart() {
        SyncScheduler.reloadSettings();
        Midlet.getConfigurationPropertyBoolean("can_autostart");
    }

    /**
     * Request is "k|key|id". On status 0 the returned address is opened through
     * Midlet.openBrowser, and the status is returned rather than thrown.
     */
    public final synchronized byte openLink(String id) {
        int requestSize = sessionKey.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('k');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(id);
        Tokenizer tokenizer = this.request(buffer);
        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) == 0) {
            String url = tokenizer.next();
            Midlet.openBrowser(url);
        }

        return status;
    }

    /**
     * Without a cache key or attachments this reaches sendRaw, which always sends with
     * usePersistent true.
     */
    private synchronized Tokenizer request(StringBuffer requestBuffer) {
        return this.request(requestBuffer, null, false);
    }

    /**
     * Cache key of the form "email-<id>".
     */
    private static String buildEmailKey(String path) {
        StringBuffer buffer;
        (buffer = new StringBuffer(path.length() + 7)).append("email");
        buffer.append('-');
        buffer.append(path);
        return buffer.toString();
    }

    /**
     * Request "q|key|id", shared by fetchBody and prefetchMessage.
     */
    private static StringBuffer buildMessageRequest(String messageId) {
        int requestSize = sessionKey.length() + messageId.length() + 10;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize)).append('q');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(messageId);
        return buffer;
    }

    /**
     * Cache key of the form "attachment-<id>".
     */
    private synchronized String buildAttachmentKey(String attachmentId) {
        StringBuffer buffer;
        (buffer = new StringBuffer(attachmentId.length() + 12))
                .append("attachment");
        buffer.append('-');
        buffer.append(attachmentId);
        return buffer.toString();
    }

    private Tokenizer request(StringBuffer requestBuffer, String cacheKey,
            boolean usePersistent) {
        return this
                .request(requestBuffer, cacheKey, usePersistent, null);
    }

    private Tokenizer request(StringBuffer requestBuffer, String cacheKey,
            boolean usePersistent,
            Vector messages) {
        return this.request(requestBuffer, cacheKey, usePersistent, messages,
                -1);
    }

    /**
     * Picks the route: no cache key and no attachments goes to sendRaw, no cache key with
     * attachments goes to the attachment path, and a cache key goes to send (attachments are then
     * ignored). The status token is read to detect status 3; the retry follows the same route and
     * is done only once. Other statuses are left to the caller.
     */
    private Tokenizer request(StringBuffer requestBuffer, String cacheKey,
            boolean usePersistent,
            Vector messages,
            int statuses) {
        byte[] responseData = null;
        if (cacheKey == null) {
            if (messages == null) {
                responseData = this.sendRaw(requestBuffer);
            } else {
                Attachment[] wrappers = new Attachment[messages.size()];
                messages.copyInto(wrappers);
                responseData = this.sendRequestWithAttachments(null,
                        requestBuffer, wrappers, true);
            }
        } else {
            responseData = this.send(cacheKey, requestBuffer, usePersistent);
        }

        String response = this.decodeResponse(responseData);
        Tokenizer tokenizer;
        if (statuses == -1) {
            tokenizer = new Tokenizer(response);
        } else {
            tokenizer = new Tokenizer(response, statuses);
        }

        byte status = Byte.parseByte(tokenizer.next());
        // On status 3 the request is rebuilt by rebuildWithSession and sent once more.
        if (status == 3) {
            requestBuffer = this.rebuildWithSession(requestBuffer);
            if (cacheKey == null && messages != null) {
                Attachment[] wrappers = new Attachment[messages.size()];
                messages.copyInto(wrappers);
                responseData = this.sendRequestWithAttachments(null,
                        requestBuffer, wrappers, true);
            } else if (cacheKey == null) {
                responseData = this.sendRaw(requestBuffer);
            } else {
                responseData = this.send(cacheKey, requestBuffer,
                        usePersistent);
            }

            response = this.decodeResponse(responseData);
            if (statuses == -1) {
                tokenizer = new Tokenizer(response);
            } else {
                tokenizer = new Tokenizer(response, statuses);
            }
        } else {
            // A new tokenizer is built because the status token was already consumed above, and
            // callers read the status as their first token.
            if (statuses == -1) {
                tokenizer = new Tokenizer(response);
            } else {
                tokenizer = new Tokenizer(response, statuses);
            }
        }

        return tokenizer;
    }

    /**
     * Logs in again with the scheduler's account; a status other than 0 or -1 throws. The
     * scheduler's pending messages are then deleted. The old key is replaced in the request text;
     * for example, "q|OLD|42" with new key NEW gives prefixLength 2 and the result "q|NEW|42".
     * This relies on the key following the first '|' exactly, which holds for every request built
     * here with sessionKey.
     */
    private StringBuffer rebuildWithSession(StringBuffer requestBuffer) {
        String oldSessionKey = sessionKey;
        String fullRequest = requestBuffer.toString();
        byte loginStatus = this.login(SyncScheduler.getInstance().getAccount(), null);
        if (loginStatus != 0 && loginStatus != -1) {
            throw new LocalizedException(loginStatus);
        }
        this.deleteMessages(SyncScheduler.getInstance().getPendingMessages(),
                null);
        // Replace the session key that follows the command and its separator.
        int prefixLength = fullRequest.indexOf('|') + 1;
        StringBuffer buffer;
        (buffer = new StringBuffer(fullRequest.length()))
                .append(fullRequest.substring(0, prefixLength));
        buffer.append(sessionKey);
        buffer.append(fullRequest.substring(oldSessionKey.length() + prefixLength,
                fullRequest
                        .length()));
        return buffer;
    }

    /**
     * Request is "command|key|store|messageId|0|to|subject|body"; store and messageId are not
     * escaped. On status 0 the sent record is built with the first folder name as sender.
     */
    private byte sendCommand(char command, String storeName,
            String destination,
            String subject, String body, String messageId,
            Vector attachments) {
        ContactStore.getInstance().addKnownDomain(destination);
        ContactStore.getInstance().persist();
        int requestSize = sessionKey.length() + destination.length()
                + subject.length() + body.length() + 5;
        StringBuffer buffer;
        (buffer = new StringBuffer(requestSize + 64)).append(command);
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(storeName);
        buffer.append('|');
        buffer.append(messageId);
        buffer.append('|');
        buffer.append('0');
        buffer.append('|');
        buffer.append(escapeField(destination));
        buffer.append('|');
        buffer.append(escapeField(subject));
        buffer.append('|');
        buffer.append(escapeField(body));
        Tokenizer tokenizer;
        if (attachments != null && attachments.size() > 0) {
            tokenizer = this.request(buffer, null, false, attachments);
        } else {
            tokenizer = this.request(buffer);
        }

        byte status;
        if ((status = Byte.parseByte(tokenizer.next())) == 0) {
            addSentMessage(tokenizer, (String) folderNames.elementAt(0),
                    destination, subject);
        }

        return status;
    }

    /**
     * Reads id, sequence, unread flag ("1" means true), server, date in seconds (scaled to
     * milliseconds), status and size from the reply. Sender, recipient and subject come from the
     * caller. The record is stored in the sent store, and the sent screen's selection is moved one
     * past the current screen.
     */
    private static void addSentMessage(Tokenizer tokenizer,
            String senderValue,
            String destination, String subject) {
        EmailMessage sentItem = new EmailMessage();
        sentItem.id = tokenizer.next();
        sentItem.sequence = Long.parseLong(tokenizer.next());
        sentItem.unread = "1".equals(tokenizer.next());
        sentItem.server = tokenizer.next().toLowerCase();
        sentItem.from = senderValue;
        sentItem.date = Long.parseLong(tokenizer.next()) * 1000L;
        sentItem.subject = subject;
        sentItem.status = (byte) Integer.parseInt(tokenizer.next());
        sentItem.size = Long.parseLong(tokenizer.next());
        sentItem.to = destination;
        sentItem.folder = "Sent";
        MessageStore.getSentStore().store(sentItem, false);
        SentScreen.setSelectedIndex(SentScreen.getCurrentScreen() + 1);
    }

    /**
     * No cache key, and usePersistent is always true.
     */
    private byte[] sendRaw(StringBuffer requestBuffer) {
        return this.send(null, requestBuffer, true);
    }

    private byte[] send(String cacheKey, StringBuffer requestBuffer,
            boolean usePersistent) {
        return this.sendRequestWithAttachments(cacheKey, requestBuffer, null,
                usePersistent);
    }

    /**
     * Waits for any pending background fetch with this cache key, which may be null, and clears
     * the fetcher even when the wait throws, so each fetch is awaited once.
     */
    private byte[] sendRequestWithAttachments(String cacheKey,
            StringBuffer requestBuffer,
            Attachment[] files,
            boolean usePersistent) {
        if (this.fetcher != null) {
            try {
                this.fetcher.await(cacheKey);
            } finally {
                this.fetcher = null;
            }
        }

        return this.sendRequest(cacheKey, requestBuffer, files, usePersistent);
    }

    /**
     * Rejects with 62 once closed. It checks the cache before taking the lock on closed, then
     * re-checks closed under the lock and creates a transport when there is none or it has closed.
     * The transfer itself runs outside that lock so close can cancel it. Only replies with status
     * 0 are cached, and an IOException becomes 62 on timeout or 63 otherwise.
     */
    protected final byte[] sendRequest(String cacheKey,
            StringBuffer requestBuffer,
            Attachment[] files, boolean usePersistent) {
        byte[] responseData = null;
        if (this.closed) {
            throw new LocalizedException((byte) 62);
        } else {
            if (cacheKey != null) {
                if (this.debug) {
                    StatusBar.getInstance().show(
                            Localizer.findKey("ACCESING_MEMORY"));
                }

                responseData = RecordCache.getInstance().get(cacheKey);
            }

            HttpConnection2 activeConnection;
            synchronized (this.closed) {
                if (this.closed) {
                    throw new LocalizedException((byte) 62);
                }

                // A cache hit returns before any transport is created, so the roaming check and
                // mode probe are skipped.
                if (responseData != null) {
                    return responseData;
                }

                if (connection == null || connection.isClosed()) {
                    // No new transport is opened while roaming; status 68 is thrown instead.
                    if (Midlet.checkForRoaming()) {
                        throw new LocalizedException((byte) 68);
                    }

                    if (transportMode == -1) {
                        updateConnectionMode(false);
                    }

                    if (transportMode == 1) {
                        connection = new HttpTransport(accountRecord.host,
                                accountRecord.sender, accountRecord.recipient,
                                accountRecord.subject, this.timeout,
                                this.debug);
                    } else {
                        this.connection = new SocketTransport(accountRecord.host,
                                accountRecord.sender, accountRecord.recipient,
                                accountRecord.subject, this.timeout,
                                this.debug);
                    }
                }

                activeConnection = connection;
            }

            try {
                byte[] payload = requestBuffer.toString().getBytes(charset);
                activeConnection.setTimeout(this.timeout);
                responseData = activeConnection.requestAndWait(payload, files,
                        usePersistent, this.keepAlive);
                if (cacheKey != null && parseStatus(responseData) == 0) {
                    RecordCache.getInstance().put(cacheKey, responseData);
                }

                return responseData;
            } catch (IOException ioException) {
                int code = activeConnection.wasTimedOut() ? 62 : 63;
                throw new LocalizedException((byte) code);
            }
        }
    }

    /**
     * Parses the characters before the first '|' as a byte; for example "12|..." gives 12. If
     * there is no '|', the whole data is parsed.
     */
    private static int parseStatus(byte[] data) {
        boolean foundDelimiter = false;
        StringBuffer statusBuffer = new StringBuffer();
        int length = data.length;

        for (int index = 0; index < length && !foundDelimiter; ++index) {
            char symbol = (char) data[index];
            if (foundDelimiter = '|' == symbol) {
                break;
            }

            statusBuffer.append(symbol);
        }

        return Byte.parseByte(statusBuffer.toString());
    }

    /**
     * Field order is id, sequence, unread, server, one address, date in seconds, subject, status
     * and size, with the folder taken from the argument. For "Inbox" the address is the sender;
     * for any other folder it is the recipient, and the sender becomes the first folder name.
     */
    private static EmailMessage parseMessage(Tokenizer tokenizer,
            String folderName) {
        EmailMessage message = new EmailMessage();
        message.id = tokenizer.next();
        message.sequence = Long.parseLong(tokenizer.next());
        message.unread = "1".equals(tokenizer.next());
        message.server = tokenizer.next().toLowerCase();
        if (folderName.equals("Inbox")) {
            message.from = tokenizer.next().toLowerCase();
        } else {
            message.to = tokenizer.next().toLowerCase();
            message.from = (String) folderNames.elementAt(0);
        }

        message.date = Long.parseLong(tokenizer.next()) * 1000L;
        message.subject = tokenizer.next();
        message.status = (byte) Integer.parseInt(tokenizer.next());
        message.size = Long.parseLong(tokenizer.next());
        message.folder = folderName;
        ContactStore.getInstance().addKnownDomain(message.from);
        return message;
    }

    /**
     * Same field order, with the folder read from a trailing token. When escapedFrom is true the
     * address token is the recipient and the sender is the first folder name; otherwise it is the
     * sender.
     */
    private static EmailMessage parseMessage(Tokenizer tokenizer,
            boolean escapedFrom) {
        EmailMessage message = new EmailMessage();
        message.id = tokenizer.next();
        message.sequence = Long.parseLong(tokenizer.next());
        message.unread = "1".equals(tokenizer.next());
        message.server = tokenizer.next().toLowerCase();
        if (escapedFrom) {
            message.to = tokenizer.next().toLowerCase();
            message.from = (String) folderNames.elementAt(0);
        } else {
            message.from = tokenizer.next().toLowerCase();
        }

        message.date = Long.parseLong(tokenizer.next()) * 1000L;
        message.subject = tokenizer.next();
        message.status = (byte) Integer.parseInt(tokenizer.next());
        message.size = Long.parseLong(tokenizer.next());
        message.folder = tokenizer.next();
        ContactStore.getInstance().addKnownDomain(message.from);
        return message;
    }

    /**
     * Falls back to the platform default encoding when charset is unsupported.
     */
    private static String decodeResponse(byte[] data) {
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException encodingException) {
            return new String(data);
        }
    }

    // Escapes the field only when it holds a backslash or a separator.
    private static String escapeField(String field) {
        String escapedField = field;
        String separators = SEPARATOR;
        boolean foundEscape = false;
        if (escapedField.indexOf(92) == -1) {
            char[] separatorChars = separators.toCharArray();
            char[] fieldChars = escapedField.toCharArray();
            int sepIdx = 0;

            // Compares each separator character with each field character and stops at the first
            // match; without one, the field is returned unchanged.
            for (int separatorCount = separatorChars.length; sepIdx < separatorCount
                    && !foundEscape; ++sepIdx) {
                char sepChar = separatorChars[sepIdx];

                for (int fieldIdx = 0, fieldLength = fieldChars.length; fieldIdx < fieldLength
                        && !foundEscape; ++fieldIdx) {
                    if (sepChar == fieldChars[fieldIdx]) {
                        foundEscape = true;
                    }
                }
            }

            if (!foundEscape) {
                return escapedField;
            }
        }

        // Escaping itself is delegated to StringUtils.escape with the same separator set.
        StringBuffer buffer = new StringBuffer(escapedField);
        StringUtils.escape(buffer, separators);
        return buffer.toString();
    }

    /**
     * Example: id "7", 100 x 80, option 1, format 2 gives "image-7-100-80-1-2".
     */
    private static String buildImageKey(String imageId, int width,
            int height, short option, short format) {
        StringBuffer buffer;
        (buffer = new StringBuffer(imageId.length() + 11)).append("image");
        buffer.append('-');
        buffer.append(imageId);
        buffer.append('-');
        buffer.append(width);
        buffer.append('-');
        buffer.append(height);
        buffer.append('-');
        buffer.append(option);
        buffer.append('-');
        buffer.append(format);
        return buffer.toString();
    }

    /**
     * Request layout is "a|key|id|width|height|option|format".
     */
    private static StringBuffer buildImageRequest(String imageId, int width,
            int height, short option,
            short format) {
        StringBuffer buffer;
        (buffer = new StringBuffer(sessionKey.length() + imageId.length() + 30))
                .append('a');
        buffer.append('|');
        buffer.append(sessionKey);
        buffer.append('|');
        buffer.append(imageId);
        buffer.append('|');
        buffer.append(width);
        buffer.append('|');
        buffer.append(height);
        buffer.append('|');
        buffer.append(option);
        buffer.append('|');
        buffer.append(format);
        return buffer;
    }

    /**
     * Reads, after the status and any loginInfo tokens: the session key, a password, a store
     * version, a date offset, then folder names until the reply ends. The password is saved only
     * when the account persists but is not marked remember.
     */
    private void applyLogin(AccountRecord2 account, Tokenizer tokenizer) {
        this.currentUsername = account.username;
        sessionKey = tokenizer.next();
        String password = tokenizer.next();
        if (account.persist && !account.remember) {
            account.setPassword(password, true);
            account.save();
        }

        String folderStoreVersion = tokenizer.next();
        DateUtil.setOffset(Integer.parseInt(tokenizer.next()));
        // Cleared first so names from an earlier login do not linger.
        folderNames.removeAllElements();

        while (tokenizer.hasNext()) {
            folderNames.addElement(tokenizer.next());
        }

        String valueStoreVersion = folderStoreVersion;
        SerializedStore serializedStore = new SerializedStore();
        // When the saved store version differs from the server's, "m|key" fetches a new version,
        // an entry count and groups of four tokens, which are saved as the store's entries.
        if (!serializedStore.version.equals(valueStoreVersion)) {
            int requestSize = sessionKey.length() + 5;
            StringBuffer buffer;
            (buffer = new StringBuffer(requestSize)).append('m');
            buffer.append('|');
            buffer.append(sessionKey);
            Tokenizer response = request(buffer);
            if (Byte.parseByte(response.next()) == 0) {
                String newVersion = response.next();
                int entryCount = (int) Long.parseLong(response.next());
                String[][] entries = new String[entryCount][];

                for (int counter = 0; response.hasNext(); ++counter) {
                    String[] entry = new String[4];
                    entry[0] = response.next();
                    entry[1] = response.next();
                    entry[2] = response.next();
                    entry[3] = response.next();
                    entries[counter] = entry;
                }

                serializedStore.version = newVersion;
                serializedStore.entries = entries;
                serializedStore.save();
            }
        }

    }
}
