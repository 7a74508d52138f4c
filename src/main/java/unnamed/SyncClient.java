package unnamed;

import com.quasalio.Midlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Protocol client for server synchronization requests.
 */
public final class SyncClient {
    /** Token separating values inside a single request/response payload. */
    private static final String SEPARATOR = new String(new char[] { 124 });

    /** Timeout in milliseconds applied to newly created clients. */
    protected static int baseTimeout;

    /**
     * Connection settings handed to each new transport in send; configure loads them and
     * overwrites them with its arguments only when the stored copy is incomplete, and a login
     * reply with code 17 replaces them.
     */
    private static AccountSettings accountSettings;

    /** Optional parameter appended to the login request. */
    private static String extraData = null;

    /** Session token obtained from the last successful login. */
    private static String sessionId = "";

    /** Email addresses tied to the current account (first is the primary). */
    private static Vector accountNames = new Vector();

    /**
     * Encoding used by decode for every text reply; set by configure, and when the platform
     * rejects it decode falls back to the default encoding.
     */
    public static String charset;

    /** Server notices received during login. */
    private static String[] serverMessages;

    /**
     * Time (epoch seconds) of the last login request. Kept as a Long object
     * because it is also used as a lock.
     */
    private static Long lastActivityTime = new Long(Long.MAX_VALUE);

    /** Lock guarding folder synchronization. */
    private static Object countLock = new Object();

    /**
     * Shared instances that the stopped field points to; stop swaps the field from one to the
     * other, and getInstance and send lock on whichever instance the field holds at that moment.
     */
    private static final Boolean FALSE_VALUE = new Boolean(false);
    private static final Boolean TRUE_VALUE = new Boolean(true);

    /** Set to true once {@link #stop()} is invoked. */
    private Boolean stopped = FALSE_VALUE;

    /** Current outbound request, shared across calls so it can be cancelled. */
    protected PostRequest request = null;

    /**
     * Request timeout in milliseconds.
     *
     * Default value is 60000 (60 sec.)
     */
    private long timeout = 60000;

    /**
     * Keep-alive flag passed to the transport on each request.
     */
    private boolean keepAlive = false;

    /**
     * Pending request that is completed before the next request is sent.
     */
    private PendingRequest pendingRequest = null;

    /**
     * Shows progress messages while reading the local cache; also passed to
     * the transport.
     */
    private boolean debugMode = false;

    /**
     * Selects the transport in send: 0 gives SocketTransport, 1 gives HttpPostConnection, and -1
     * means not chosen yet, which makes send call detectConnection first. Being static, one choice
     * serves every instance.
     */
    private static byte connectionMode = -1;
    /**
     * Copied from the LoginSettings passed to login once the server accepts the login.
     */
    public String userName;

    /** Connection type derived from configuration. */
    private static byte connectionType = (byte) Midlet.getConfigurationPropertyInt("connection_type");
    /**
     * Shared client returned by getInstance, created in debug mode; getInstance swaps in a fresh
     * one once stop has run on it.
     */
    private static SyncClient instance = new SyncClient(true);

    /**
     * Starts from baseTimeout, which is 0 until configure sets it to 30000; setTimeout can change
     * it later for this instance alone.
     */
    public SyncClient() {
        timeout = baseTimeout;
    }

    /**
     * Debug mode makes getStoredMessages and cached sends show a memory-access status, and it is
     * passed on to every transport this instance opens.
     */
    public SyncClient(boolean debug) {
        this();
        debugMode = debug;
    }

    /**
     * Reconfigure protocol settings.
     */
    public static void configure(String protocol, String username, String serverHost, String password, String encoding, String extraArg) {
        // AccountSettings is built fresh and takes the given values and saves them only when
        // isComplete reports false, so settings that are already saved win over the arguments.
        if (!(accountSettings = new AccountSettings()).isComplete()) {
            accountSettings.protocol = protocol;
            accountSettings.username = username;
            accountSettings.serverHost = serverHost;
            accountSettings.password = password;
            accountSettings.save();
        }
        // The new value affects only clients constructed afterwards; the existing shared instance
        // is set directly below to 30 seconds without keep-alive.
        baseTimeout = 30000;
        extraData = extraArg;
        charset = encoding;
        instance.setTimeout(30, false);
    }

    /**
     * Get the shared client instance, creating a new one if the previous
     * instance has been stopped.
     */
    public static synchronized SyncClient getInstance() {
        // Locking on the current stopped value lets this check wait for a stop in progress; a
        // stopped client is replaced outright, so its transport and any pendingRequest are not
        // reused.
        synchronized (instance.stopped) {
            if (instance.stopped) {
                instance = new SyncClient(true);
            }
        }
        return instance;
    }

    /**
     * sessionId starts as an empty string, so this stays false until a login reply has been
     * applied.
     */
    public static boolean hasSession() {
        if (sessionId == null || sessionId.length() <= 0) {
            return false;
        }
        return true;
    }

    public final synchronized void setTimeout(int seconds, boolean keepAlive) {
        // Seconds are multiplied as int before widening to long, so 30 gives 30000 ms, while
        // values above 2147483 seconds wrap around. The keep-alive flag is handed to the transport
        // with every later request.
        timeout = seconds * 1000;
        this.keepAlive = keepAlive;
    }

    /**
     * Fills connectionMode. A configured connection_type of 1 forces socket mode 0 and 2 forces
     * HTTP mode 1. Otherwise a saved priority is reused unless this is an auto-login check, and
     * only when neither case applies are the transports probed and the winner saved to
     * AppSettings.
     */
    private synchronized void detectConnection(boolean isAutoLogin) {
        AppSettings appSettings = AppSettings.getInstance();
        if (connectionType == 1 || connectionType == 2) {
            connectionMode = connectionType == 1 ? (byte) 0 : (byte) 1;
            return;
        }
        if (appSettings.getPriority() != -1 && !isAutoLogin) {
            connectionMode = appSettings.getPriority();
            return;
        }
        byte priority = 0;
        try {
            // Clearing request makes send build a new transport. Setting connectionMode to 0 first
            // picks the socket transport and also keeps send from calling back into this method.
            request = null;
            connectionMode = 0;
            probeConnection();
            priority = connectionMode;
        } catch (CodedException e) {
            // Code 63 is what send raises for an I/O failure that was not a cancellation; only
            // that code moves on to probing HTTP, and every other code propagates.
            if (e.code != 63) {
                throw e;
            }
            request = null;
            connectionMode = 1;
            probeConnection();
            priority = connectionMode;
        } finally {
            // Runs on every exit, so when the probes throw, connectionMode is left at -1 and the
            // next send detects again; on success the probed value kept in priority is restored
            // just after.
            connectionMode = -1;
        }
        connectionMode = priority;
        appSettings.setPriority(connectionMode);
        appSettings.activate();
    }

    /**
     * Sends the single 't' command through sendRequest, so a failure surfaces as CodedException
     * with no relogin attempt; the reply content is never read.
     */
    private synchronized void probeConnection() {
        StringBuffer request_command = new StringBuffer(2);
        request_command.append('t');
        CompressedStream response_data = new CompressedStream(true);
        sendRequest(response_data, request_command);
    }

    /**
     * Sends 'j' with user name, server URL, auto-connect flag, local timestamp, app version and
     * optional extraData, then branches on the code. 0 applies the login; -1 first stores two
     * server notices and then applies it; 17 stores new account settings from the reply, drops the
     * transport and logs in again. Any other code is returned as is.
     */
    public final synchronized byte login(LoginSettings info) {
        String appVersion;
        // Stamps the request time in epoch seconds, which getCursor later compares with the
        // server's limit; the Long object is replaced, not changed, while its lock is held.
        synchronized (lastActivityTime) {
            lastActivityTime = new Long(System.currentTimeMillis() / 1000);
        }
        appVersion = Midlet.getConfigurationProperty("MIDlet-Version");
        // Only the initial capacity; the StringBuffer grows when the escaped fields and the
        // timestamp make the command longer.
        int estimatedSize = info.userName.length() + info.serverUrl.length() + 20;
        StringBuffer request_command = new StringBuffer(estimatedSize);
        request_command.append('j');
        request_command.append('|');
        // Free-text fields go through StringUtils.escape with the separator token, while numeric
        // fields are appended as they are.
        request_command.append(StringUtils.escape(info.userName, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(info.serverUrl, SEPARATOR));
        request_command.append('|');
        request_command.append(info.autoConnect ? 1 : 0);
        request_command.append('|');
        /* Provide the device's local time to the server as an epoch-based offset. */
        long localTimestamp = (new Date().getTime() + TimeZone.getDefault().getRawOffset()) / 1000;
        // The hour is added only when daylight time is in effect at the current local date and
        // time. For example, 1000003600 becomes 1000007200.
        if (TimeFormat.daylightAt(System.currentTimeMillis()) != 0) {
            localTimestamp += 3600;
        }
        request_command.append(Long.toString(localTimestamp));
        request_command.append('|');
        // The version property may be absent, in which case the literal "9999" is sent in its
        // place.
        request_command.append(StringUtils.escape(appVersion != null ? appVersion : "9999", SEPARATOR));
        // extraData becomes a trailing field only when it is set and non-empty, and unlike the
        // other text fields it is appended without escaping.
        if (extraData != null && !"".equals(extraData)) {
            request_command.append('|');
            request_command.append(extraData);
        }
        CompressedStream response_data = new CompressedStream(true);
        // sendRequest skips the relogin retry; this command carries no session id for that retry
        // to replace, and the retry would itself call login.
        sendRequest(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        // Byte.parseByte throws NumberFormatException if the first token is not a whole number
        // from -128 to 127.
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0) {
            applyLogin(info, tokenizer);
        } else if (error_code == -1) {
            // Code -1 puts exactly two notice tokens ahead of the normal login fields, so they
            // must be consumed first to keep the token order applyLogin expects.
            serverMessages = new String[2];
            serverMessages[0] = tokenizer.nextToken();
            serverMessages[1] = tokenizer.nextToken();
            applyLogin(info, tokenizer);
        } else if (error_code == 17) {
            // Code 17 supplies protocol, user name, host and password in that order; saving them
            // lets later transports and restarts use them.
            accountSettings.protocol = tokenizer.nextToken();
            accountSettings.username = tokenizer.nextToken();
            accountSettings.serverHost = tokenizer.nextToken();
            accountSettings.password = tokenizer.nextToken();
            accountSettings.save();
            // The open transport was built from the old settings, so it is ended and cleared,
            // which makes send open a new one for the repeated login whose code becomes the
            // result.
            request.terminate();
            request = null;
            error_code = login(info);
        }
        return error_code;
    }

    /**
     * Sends 's' with folder, message id and the status cut at its first underscore, so "seen_2"
     * becomes "seen". No session id is included, and sendRequest skips the relogin retry. Codes 0
     * and 33 both clear the saved login, and the code is returned rather than thrown.
     */
    public final byte setMessageStatus(String folder, String messageId, String status) {
        int estimatedSize = folder.length() + messageId.length() + 10;
        String baseStatus = status;
        int suffixIndex = status.indexOf("_");
        if (suffixIndex != -1) {
            baseStatus = status.substring(0, suffixIndex);
        }
        StringBuffer request_command = new StringBuffer(estimatedSize);
        request_command.append('s');
        request_command.append('|');
        request_command.append(StringUtils.escape(folder, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(messageId, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(baseStatus, SEPARATOR));
        CompressedStream response_data = new CompressedStream(true);
        sendRequest(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0 || error_code == 33) {
            clearSavedLogin();
        }
        return error_code;
    }

    /**
     * Overwrites the stored login by saving a new LoginSettings object whose only change is the
     * encrypted flag set to true.
     */
    public static void clearSavedLogin() {
        LoginSettings info = new LoginSettings();
        info.encrypted = true;
        info.save();
    }

    /**
     * forceCheck reaches detectConnection as isAutoLogin, so true skips the saved priority and
     * probes again, unless connection_type fixes the transport.
     */
    public final void checkConnection(boolean forceCheck) {
        detectConnection(forceCheck);
    }

    /**
     * Returns the array set by the last login that answered with code -1, or null if none has; the
     * caller receives the stored array itself.
     */
    public static String[] getServerMessages() {
        return serverMessages;
    }

    /**
     * Returns the shared Vector that applyLogin clears and refills; element 0 is used as the
     * sender by sendMessage and by parseMessage for non-inbox messages.
     */
    public static Vector getAccountNames() {
        return accountNames;
    }

    /**
     * Sends 'u' with the row count, a fixed 2, then each row's first two elements as key and
     * value; every row needs at least two elements and any extra are ignored. An empty array sends
     * a count of 0, and a non-zero reply code is thrown as CodedException.
     */
    public final synchronized void updateSettings(String[][] settings) {
        int estimatedSize = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(estimatedSize);
        request_command.append('u');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(settings.length);
        request_command.append('|');
        request_command.append(2);
        for (int i = 0; i < settings.length; i++) {
            request_command.append('|');
            request_command.append(settings[i][0]);
            request_command.append('|');
            request_command.append(settings[i][1]);
        }
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        byte error_code = Byte.parseByte(new Tokenizer(decode(response_data.readBytes())).nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
    }

    /**
     * Sends 'y' with fixed numeric fields and empty placeholders; null arguments become empty
     * fields so every later value keeps its position. The reply gives source folder, title, target
     * URL and drawing, followed by any number of parameters.
     */
    public final synchronized ImageResource createFolder(String folderId, String folderName, String mimeType, String requestMethod, String requestParam) {
        int estimatedSize = sessionId.length() + 30;
        StringBuffer request_command = new StringBuffer(estimatedSize);
        request_command.append('y');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(0);
        request_command.append('|');
        if (folderId != null) {
            request_command.append(folderId);
        }
        request_command.append('|');
        if (folderName != null) {
            request_command.append(folderName);
        }
        request_command.append('|');
        if (mimeType != null) {
            request_command.append(mimeType);
        }
        request_command.append('|');
        if (requestMethod != null) {
            request_command.append(requestMethod);
        }
        request_command.append('|');
        request_command.append('|');
        request_command.append(340);
        request_command.append('|');
        request_command.append(60);
        request_command.append('|');
        request_command.append('|');
        request_command.append('|');
        if (requestParam != null) {
            request_command.append(requestParam);
        }
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        Tokenizer tokenizer = new Tokenizer(decode(response_data.readBytes()));
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        String sourceFolder = tokenizer.nextToken();
        String folderTitle = tokenizer.nextToken();
        String targetUrl = tokenizer.nextToken();
        String drawing = tokenizer.nextToken();
        // An empty drawing token is passed on as null rather than as an empty string.
        if ("".equals(drawing)) {
            drawing = null;
        }
        Vector params = new Vector();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Empty parameter tokens are skipped, so the returned array holds only non-empty
            // values and may be shorter than the token run.
            if (!"".equals(token)) {
                params.addElement(token);
            }
        }
        String[] selected = new String[params.size()];
        params.copyInto(selected);
        // ImageResource receives drawing ahead of targetUrl, the reverse of the order in which
        // they were read.
        return new ImageResource(sourceFolder, folderTitle, drawing, targetUrl, selected);
    }

    /**
     * Sends 'v' with the given method. A non-zero result code throws; the second token is a
     * separate status that is returned, and the message fields are filled only when that status is
     * 0.
     */
    public final synchronized byte fetchMessage(String method, EmailMessage email) {
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('v');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(method);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        byte status = Byte.parseByte(tokenizer.nextToken());
        if (status == 0) {
            fillMessage(tokenizer, email);
        }
        return status;
    }

    /**
     * Sends '1' with the Inbox store's first id when the name is exactly "Inbox" and the Sent
     * store's for any other name, then returns the count token of the reply.
     */
    public final synchronized int countMessages(String accountName) {
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('1');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        if (accountName.equals("Inbox")) {
            request_command.append(MessageStore2.getInbox().getFirstId());
        } else {
            request_command.append(MessageStore2.getSent().getFirstId());
        }
        request_command.append('|');
        request_command.append(accountName);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        return Integer.parseInt(tokenizer.nextToken());
    }

    /**
     * countLock is static, so syncs from different client instances run one at a time even though
     * method synchronization covers only one instance. Sends "o2" with the store's first id and
     * capacity, stores every returned message and returns how many went to the inbox.
     */
    public final synchronized int syncFolder(String accountName) {
        int headerCount;
        synchronized (countLock) {
            int bufferCapacity = sessionId.length() + 15;
            StringBuffer request_command = new StringBuffer(bufferCapacity);
            request_command.append("o2");
            request_command.append('|');
            request_command.append(sessionId);
            request_command.append('|');
            if (accountName.equals("Inbox")) {
                request_command.append(MessageStore2.getInbox().getFirstId());
            } else {
                request_command.append(MessageStore2.getSent().getFirstId());
            }
            request_command.append('|');
            if (accountName.equals("Inbox")) {
                request_command.append(MessageStore2.inboxCapacity);
            } else {
                request_command.append(MessageStore2.sentCapacity);
            }
            request_command.append('|');
            request_command.append(accountName);
            CompressedStream response_data = new CompressedStream(true);
            sendBuffer(response_data, request_command);
            String response = decode(response_data.readBytes());
            Tokenizer tokenizer = new Tokenizer(response);
            byte error_code = Byte.parseByte(tokenizer.nextToken());
            if (error_code != 0) {
                throw new CodedException(error_code);
            }
            // Only inbox messages are counted, so a "Sent" sync returns 0 however many messages
            // arrive.
            headerCount = 0;
            boolean isFirstPage = true;
            while (tokenizer.hasMoreTokens()) {
                if ("Sent".equals(accountName)) {
                    EmailMessage email = parseMessage(tokenizer, true);
                    MessageStore2.getSent().put(email, false);
                } else {
                    EmailMessage email = parseMessage(tokenizer, false);
                    // The first inbox message of the reply is put with true and each later one
                    // with false.
                    MessageStore2.getInbox().put(email, isFirstPage);
                    isFirstPage = false;
                    headerCount++;
                }
            }
            // parseMessage adds each sender to ContactStore, and this single commit saves them
            // once the whole reply has been read.
            ContactStore.getInstance().commit();
        }
        return headerCount;
    }

    /**
     * Fetch stored messages.
     *
     * @param folder
     *            folder name
     * @return messages list
     */
    public final synchronized Vector getStoredMessages(String folder, int pageSize, int offset) {
        Vector messages;
        if (debugMode) {
            TransferProgress.getInstance().setStatus(Localizer.findKey("ACCESING_MEMORY"));
        }
        if (folder.equals("Sent")) {
            messages = MessageStore2.getSent().getItems(pageSize, offset);
        } else {
            messages = MessageStore2.getInbox().getItems(pageSize, offset);
        }
        return messages;
    }

    /**
     * Get messages list from the server.
     *
     * @param folder
     *            folder name
     * @param pageSize
     *            position of the first fetched message in the local store
     * @return messages list
     */
    public final synchronized Vector fetchMessages(String folder, int pageSize, int offset) {
        Vector messages = new Vector();
        MessageStore2 store;
        if (folder.equals("Inbox")) {
            store = MessageStore2.getInbox();
        } else {
            store = MessageStore2.getSent();
        }
        int bufferCapacity = sessionId.length() + 20;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('2');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(store.getFirstId());
        request_command.append('|');
        request_command.append(pageSize);
        request_command.append('|');
        request_command.append(offset);
        request_command.append('|');
        request_command.append(folder);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0) {
            while (tokenizer.hasMoreTokens()) {
                EmailMessage email = parseMessage(tokenizer, folder);
                messages.addElement(email);
                store.putAt(email, pageSize);
                pageSize++;
            }
            ContactStore.getInstance().commit();
        } else {
            throw new CodedException(error_code);
        }
        return messages;
    }

    /**
     * Sends 'l' with sender, subject and body filters (null ones as empty text), the two int
     * arguments, the account name and the sort field. The sort flag is "1" only when sortBy is
     * set. Results are parsed as inbox messages and appended to targetVector without touching the
     * message stores, and the count token read before them is returned.
     */
    public final synchronized int searchMessages(String accountName, MailHeader criteria, int accountName2, int bufferCapacity, Vector targetVector) {
        int count;
        int query_bufferCapacity = sessionId.length() + 15;
        StringBuffer request_command = new StringBuffer(query_bufferCapacity);
        request_command.append('l');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(StringUtils.escape(criteria.from == null ? "" : criteria.from, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(criteria.subject == null ? "" : criteria.subject, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(criteria.body == null ? "" : criteria.body, SEPARATOR));
        request_command.append('|');
        request_command.append(accountName2);
        request_command.append('|');
        request_command.append(bufferCapacity);
        request_command.append('|');
        request_command.append(accountName);
        request_command.append('|');
        request_command.append(criteria.sortBy == null ? "" : criteria.sortBy);
        request_command.append('|');
        request_command.append(criteria.sortBy == null ? "" : "1");
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0) {
            count = Integer.parseInt(tokenizer.nextToken());
            while (tokenizer.hasMoreTokens()) {
                EmailMessage email = parseMessage(tokenizer, "Inbox");
                targetVector.addElement(email);
            }
            ContactStore.getInstance().commit();
        } else {
            throw new CodedException(error_code);
        }
        return count;
    }

    /**
     * Sends a 'q' request keyed in RecordCache by message id, so a second call for the same id is
     * answered from the cache once a code-0 reply has been stored. Snippet and both addresses are
     * lower-cased, the body is kept as it is, and the message and its addresses are then written
     * to the inbox and contact stores.
     */
    public final synchronized void downloadBody(EmailMessage email, boolean markAsRead) {
        String cacheKey = RecordCache.recordKey(email.id);
        StringBuffer request_command = buildMessageRequest(email.id);
        CompressedStream response_data = new CompressedStream(true);
        sendCached(response_data, request_command, cacheKey);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        email.snippet = tokenizer.nextToken().toLowerCase();
        email.to = tokenizer.nextToken().toLowerCase();
        email.replyTo = tokenizer.nextToken().toLowerCase();
        email.body = tokenizer.nextToken();
        // When asked to mark the message read and its type is valid, flags becomes 2 and a
        // DeleteMessageCommand is queued; any failure to queue it is ignored, so the body is still
        // saved.
        if (markAsRead && email.isValidType()) {
            email.flags = 2;
            try {
                PendingOperationStore.getInstance().enqueue(new DeleteMessageCommand(email.id));
            } catch (Exception e) {
            }
        }
        MessageStore2.getInbox().update(email);
        ContactStore.getInstance().addContact(email.to);
        ContactStore.getInstance().addContact(email.replyTo);
        ContactStore.getInstance().commit();
    }

    /**
     * Start pending message request. The request is completed before the
     * next request is sent to the server.
     *
     * @param messageId
     *           message id
     */
    public final synchronized void startPendingRequest(String messageId) {
        String cacheKey = RecordCache.recordKey(messageId);
        StringBuffer request_command = buildMessageRequest(messageId);
        CompressedStream response_data = new CompressedStream(true);
        pendingRequest = new PendingRequest(this, response_data, cacheKey, request_command);
    }

    /**
     * Uses the first account name as sender, so it needs a completed login; with no names,
     * Vector.elementAt throws ArrayIndexOutOfBoundsException.
     */
    public final synchronized byte sendMessage(String outboxUid, String to, String subject, String body, Vector attachments, EmailMessage sent) {
        return postMessage(outboxUid, (String) accountNames.elementAt(0), to, subject, body, attachments, sent);
    }

    /**
     * Adds sender and recipient to contacts, then sends '5' with outbox id and escaped from, to,
     * subject and body. A non-empty attachments Vector goes through sendWithRelogin with those
     * attachments, otherwise sendBuffer is used, so both paths get the relogin retry. On code 0
     * the reply's message fields fill sent, and the code is returned.
     */
    private synchronized byte postMessage(String outboxUid, String from, String to, String subject, String body, Vector attachments, EmailMessage sent) {
        ContactStore.getInstance().addContact(from);
        ContactStore.getInstance().addContact(to);
        ContactStore.getInstance().commit();
        int capacity = sessionId.length() + from.length() + to.length() + subject.length() + body.length() + 5;
        StringBuffer request_command = new StringBuffer(capacity + 64);
        request_command.append('5');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(outboxUid);
        request_command.append('|');
        request_command.append(StringUtils.escape(from, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(to, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(subject, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(body, SEPARATOR));
        CompressedStream response_data = new CompressedStream(true);
        if (attachments != null && attachments.size() > 0) {
            sendWithRelogin(response_data, request_command, null, attachments);
        } else {
            sendBuffer(response_data, request_command);
        }
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0) {
            fillMessage(tokenizer, sent);
        }
        return error_code;
    }

    /**
     * Command '6' through sendCommand, which sends originalId and no sender field.
     */
    public final synchronized byte sendMessageTyped(String outboxUid, String to, String subject, String body, String originalId, Vector attachments, EmailMessage sent) {
        return sendCommand('6', outboxUid, to, subject, body, originalId, attachments, sent);
    }

    /**
     * Same as sendMessageTyped except that the command letter is '7'.
     */
    public final synchronized byte sendOutgoing(String outboxUid, String to, String subject, String body, String originalId, Vector attachments, EmailMessage sent) {
        return sendCommand('7', outboxUid, to, subject, body, originalId, attachments, sent);
    }

    /**
     * Delete messages from the server.
     *
     * @param messages
     *            selected messages
     * @param folder
     *            folder name
     */
    public final synchronized void deleteMessages(Vector messages, String folder) {
        int bufferCapacity = sessionId.length() + messages.size() * 15;
        StringBuffer request_command = new StringBuffer(bufferCapacity + 16);
        request_command.append('8');
        request_command.append('|');
        request_command.append(sessionId);
        int equalsIndex = messages.size();
        for (int offset = 0; offset < equalsIndex; offset++) {
            request_command.append('|');
            request_command.append(((EmailMessage) messages.elementAt(offset)).id);
        }
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        if ("Sent".equals(folder)) {
            MessageStore2.getSent().deleteMatching(messages);
        } else {
            MessageStore2.getInbox().deleteMatching(messages);
        }
    }

    /**
     * Sends '9' with the name and the flag "0" and returns the token after the result code;
     * fetchAttachment uses the same command with flag "1".
     */
    public final synchronized String getPreference(String accountName) {
        int capacity = sessionId.length() + accountName.length() + 5;
        StringBuffer request_command = new StringBuffer(capacity + 16);
        request_command.append('9');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(accountName);
        request_command.append('|');
        request_command.append("0");
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response, (byte) 0);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        return tokenizer.nextToken();
    }

    /**
     * Sends '9' with the key and flag "1" and streams the reply into the caller's stream through
     * DownloadSink. sendRequest is used, so there is no cache and no relogin retry. The stream is
     * closed in every case, close errors are ignored, and the result code is checked only after
     * closing.
     */
    public final synchronized void fetchAttachment(String key, OutputStream attachmentStream) {
        int capacity = sessionId.length() + key.length() + 5;
        StringBuffer request_command = new StringBuffer(capacity + 16);
        request_command.append('9');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(key);
        request_command.append('|');
        request_command.append("1");
        DownloadSink response_data = new DownloadSink(attachmentStream);
        try {
            sendRequest(response_data, request_command);
        } finally {
            try {
                response_data.output.close();
            } catch (IOException e) {
            }
        }
        byte error_code = response_data.getResultCode();
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
    }

    /**
     * Fetch image file.
     *
     * @param imagePath
     *           image path on the server
     * @param width
     *           image width on the client
     * @param height
     *           image height on the client
     * @param firstOption
     *           additional image request parameter
     * @param secondOption
     *           additional image request parameter
     * @return downloaded image
     */
    public final synchronized Image fetchImage(String imagePath, int width, int height, short firstOption, short secondOption) {
        int limit = 0;
        boolean headerSeparatorFound = false;
        byte downloadStatus;
        String cacheKey = RecordCache.imageKey(imagePath, width, height, firstOption, secondOption);
        StringBuffer request_command = buildImageRequest(imagePath, width, height, firstOption, secondOption);
        CompressedStream response_data = new CompressedStream(false);
        sendCached(response_data, request_command, cacheKey);
        byte[] imageBytes = response_data.toByteArray();
        StringBuffer sb = new StringBuffer();
        int byteCount = imageBytes.length;
        /* Status code precedes the image data, terminated by '|'. */
        for (; limit < byteCount && !headerSeparatorFound; limit++) {
            // Bytes are cast to char one at a time up to the first '|'; for "0|" followed by image
            // data, sb holds "0" and limit ends at 2, the image offset.
            char nextChar = (char) imageBytes[limit];
            headerSeparatorFound = '|' == nextChar;
            if (!headerSeparatorFound) {
                sb.append(nextChar);
            }
        }
        // If no '|' is present the whole buffer becomes the status text, and Byte.parseByte throws
        // NumberFormatException unless it is a valid byte number.
        downloadStatus = Byte.parseByte(sb.toString());
        if (downloadStatus == 0) {
            return Image.createImage(imageBytes, limit, imageBytes.length - limit);
        } else {
            throw new CodedException(downloadStatus);
        }
    }

    /**
     * Fetch image file asynchronously. The request is queued and completed
     * before the next request is sent to the server.
     *
     * @param imagePath
     *           image path on the server
     * @param width
     *           image width on the client
     * @param height
     *           image height on the client
     * @param firstOption
     *           additional image request parameter
     * @param secondOption
     *           additional image request parameter
     */
    public final synchronized void fetchImageAsync(String imagePath, int width, int height, short firstOption, short secondOption) {
        String cacheKey = RecordCache.imageKey(imagePath, width, height, firstOption, secondOption);
        StringBuffer request_command = buildImageRequest(imagePath, width, height, firstOption, secondOption);
        CompressedStream response_data = new CompressedStream(false);
        pendingRequest = new PendingRequest(this, response_data, cacheKey, request_command);
    }

    /**
     * Sends 'b' with the account name through the cache keyed by RecordCache.attachmentKey, so
     * once a code-0 reply is stored, later calls for that name are answered from RecordCache.
     */
    public final synchronized int fetchUnreadCount(String accountName) {
        String cacheKey = RecordCache.attachmentKey(accountName);
        int capacity = sessionId.length() + accountName.length() + 16;
        StringBuffer request_command = new StringBuffer(capacity);
        request_command.append('b');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(accountName);
        CompressedStream response_data = new CompressedStream(true);
        sendWithRelogin(response_data, request_command, cacheKey, null);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        return Integer.parseInt(tokenizer.nextToken());
    }

    /**
     * Mark selected message as deleted.
     *
     * @param messageId
     *           message id
     */
    public final synchronized void markMessageDeleted(String messageId) {
        int bufferCapacity;
        bufferCapacity = sessionId.length() + 10;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('d');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(messageId);
        request_command.append('|');
        request_command.append('1');
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
    }

    /**
     * Get list cursor details.
     *
     * @param pageSize
     *           page size
     */
    public final synchronized ListCursor getCursor(int pageSize) {
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('p');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(MessageStore2.getInbox().getFirstId());
        request_command.append('|');
        request_command.append(pageSize);
        request_command.append('|');
        request_command.append(0);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        ListCursor status = new ListCursor();
        status.count = Integer.parseInt(tokenizer.nextToken());
        // Holding this lock keeps login from replacing lastActivityTime while it is read. Before
        // any login it is Long.MAX_VALUE, so now minus it is negative and expired stays false for
        // any limit of zero or more.
        synchronized (lastActivityTime) {
            int valueFromServer = Integer.parseInt(tokenizer.nextToken());
            long activity = lastActivityTime;
            status.limit = valueFromServer == -1 ? 2147483647 : valueFromServer;
            long now = System.currentTimeMillis() / 1000;
            status.expired = status.limit < now - activity;
            status.selected = Integer.parseInt(tokenizer.nextToken());
        }
        return status;
    }

    /**
     * Get user's email account details.
     *
     * @return user information
     */
    public final synchronized String[] getAccountInfo() {
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('e');
        request_command.append('|');
        request_command.append(sessionId);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code != 0) {
            throw new CodedException(error_code);
        }
        String[] userInfo = new String[2];
        for (byte i = 0; i < 2; i++) {
            userInfo[i] = tokenizer.nextToken();
        }
        return userInfo;
    }

    /**
     * Not synchronized on the instance, so it can run while another thread is inside a
     * synchronized request. It cancels the current transport, which send then reports as code 62,
     * and it marks the client stopped, so later sends throw 62 and getInstance replaces the
     * client.
     */
    public final void stop() {
        synchronized (stopped) {
            if (request != null) {
                request.cancel();
            }
            stopped = TRUE_VALUE;
        }
    }

    /**
     * Only saves a LoginSettings with rememberCredentials off; no request goes to the server and
     * sessionId keeps its value.
     */
    public final synchronized void requestLogout() {
        LoginSettings msg = new LoginSettings();
        msg.rememberCredentials = false;
        msg.save();
    }

    /**
     * Reloads Connection2; the can_autostart property is read, but its value is not kept.
     */
    public final synchronized void notifyStarted() {
        Connection2.reload();
        Midlet.getConfigurationPropertyBoolean("can_autostart");
    }

    /**
     * Sends 'k' with the URL and, on code 0, hands the returned address to Midlet.openBrowser; the
     * code is returned rather than thrown.
     */
    public final synchronized byte openUrl(String url) {
        byte error_code;
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('k');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(url);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response, '|');
        error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0) {
            Midlet.openBrowser(tokenizer.nextToken());
        }
        return error_code;
    }

    /**
     * Sends 'x' with autostart as 1 or 0 and the page size, returning the result code without
     * throwing.
     */
    public final synchronized byte setOption(boolean autostart, int pageSize) {
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('x');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(autostart ? 1 : 0);
        request_command.append('|');
        request_command.append(pageSize);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response, '|');
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        return error_code;
    }

    /**
     * Get user settings.
     *
     * @return user settings
     */
    private synchronized Object[] getStatus() {
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('w');
        request_command.append('|');
        request_command.append(sessionId);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response, '|');
        Object[] values;
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0) {
            values = new Object[3];
            values[0] = new Byte(error_code);
            values[1] = new Boolean(Integer.parseInt(tokenizer.nextToken()) == 0);
            values[2] = new Integer(Integer.parseInt(tokenizer.nextToken()));
        } else {
            values = new Object[1];
            values[0] = new Byte(error_code);
        }
        return values;
    }

    /**
     * Sends 'z' with '1' and the UI language, then reads the reply three tokens at a time into
     * Dictionary2 entries; a non-zero code yields an empty Vector instead of an exception.
     */
    public final Vector listAccounts() {
        int bufferCapacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('z');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append('1');
        request_command.append('|');
        request_command.append(Localizer.getLanguage());
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response, '|');
        Vector accounts = new Vector();
        byte result = Byte.parseByte(tokenizer.nextToken());
        if (result == 0) {
            while (tokenizer.hasMoreTokens()) {
                // Java evaluates the three nextToken calls left to right, so each triple reaches
                // Dictionary2.create in reply order, with an empty fourth value.
                accounts.addElement(Dictionary2.create(tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken(), ""));
            }
        }
        return accounts;
    }

    /**
     * Sends "z0" with the account name and returns the next token, or null when the code is
     * non-zero.
     */
    public final String getAccountValue(String accountName) {
        int capacity = sessionId.length() + 5;
        StringBuffer request_command = new StringBuffer(capacity);
        request_command.append("z0");
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(accountName);
        CompressedStream response_data = new CompressedStream(true);
        sendBuffer(response_data, request_command);
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        String name = null;
        byte result = Byte.parseByte(tokenizer.nextToken());
        if (result == 0) {
            name = tokenizer.nextToken();
        }
        return name;
    }

    /* ======= Helper methods ======= */

    private static StringBuffer buildMessageRequest(String messageId) {
        int bufferCapacity = sessionId.length() + messageId.length() + 10;
        StringBuffer request_command = new StringBuffer(bufferCapacity);
        request_command.append('q');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(messageId);
        return request_command;
    }

    /**
     * Send buffer with automatic retry.
     *
     * @param response_data
     *          response data stream
     * @param request_command
     *          request buffer
     */
    private synchronized void sendBuffer(ByteSink response_data, StringBuffer request_command) {
        sendWithRelogin(response_data, request_command, null, null);
    }

    /**
     * Send request with automatic caching.
     *
     * @param response_data
     *           response data stream
     * @param request_command
     *           request buffer
     * @param cacheKey
     *           string used as a cache key
     */
    private void sendCached(ByteSink response_data, StringBuffer request_command, String cacheKey) {
        sendWithRelogin(response_data, request_command, cacheKey, null);
    }

    /**
     * Without a cache key the request goes out with its attachments; with one it takes the cached
     * path, and the attachments argument is not used.
     */
    private void sendWithRelogin(ByteSink response_data, StringBuffer request_command, String cacheKey, Vector attachments) {
        if (cacheKey == null) {
            sendWithAttachments(response_data, request_command, attachments);
        } else {
            sendAndTrack(response_data, cacheKey, request_command, null);
        }

        /*
         * Result code 3: log in again and retry the request with
         * the new session id.
         */
        if (response_data.getResultCode() == 3) {
            // Code 3 triggers exactly one retry; if the second response is also 3, the sink is
            // left holding it and the caller parses it like any other status.
            // The old session id is captured before the login runs, because its length is
            // needed to cut it out of the request after sessionId may have changed.
            String oldSessionId = sessionId;
            String requestStr = request_command.toString();
            // A new session is made by logging in again with the push loop's stored settings.
            login(Connection2.get().getSettings());
            StringBuffer retryRequest = new StringBuffer(requestStr.length());
            // The retry keeps the command and its '|' (one or two characters, as in "o2"), then
            // inserts the current session id, then keeps everything after the old session id. For
            // example, "e|abc" with old session "abc" and new session "xyz" becomes "e|xyz".
            int start = requestStr.indexOf('|') + 1;
            // Every command sent through this method in this class puts sessionId right after its
            // first '|', and this splice depends on that position.
            retryRequest.append(requestStr.substring(0, start));
            retryRequest.append(sessionId);
            // Session ids of different lengths work too: "o2|abc|x" with new session "wxyz" keeps
            // "o2|", adds "wxyz", then resumes at index 6 for "|x", giving "o2|wxyz|x".
            retryRequest.append(requestStr.substring(oldSessionId.length() + start, requestStr.length()));
            request_command = retryRequest;
            // Clears the code-3 reply from the sink so the retry's bytes are not added after it.
            response_data.reset();
            if (cacheKey == null) {
                sendWithAttachments(response_data, request_command, attachments);
            } else {
                sendAndTrack(response_data, cacheKey, request_command, null);
            }
        }
    }

    /**
     * Adds only the recipient to contacts, then sends the command with outbox id, originalId, a
     * fixed '0' and escaped to, subject and body; no sender field is sent. Attachment handling,
     * reply parsing and the returned code match postMessage.
     */
    private byte sendCommand(char command, String outboxUid, String to, String subject, String body, String originalId, Vector attachments, EmailMessage sent) {
        ContactStore.getInstance().addContact(to);
        ContactStore.getInstance().commit();
        int capacity = sessionId.length() + to.length() + subject.length() + body.length() + 5;
        StringBuffer request_command = new StringBuffer(capacity + 64);
        request_command.append(command);
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(outboxUid);
        request_command.append('|');
        request_command.append(originalId);
        request_command.append('|');
        request_command.append('0');
        request_command.append('|');
        request_command.append(StringUtils.escape(to, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(subject, SEPARATOR));
        request_command.append('|');
        request_command.append(StringUtils.escape(body, SEPARATOR));
        CompressedStream response_data = new CompressedStream(true);
        if (attachments != null && attachments.size() > 0) {
            sendWithRelogin(response_data, request_command, null, attachments);
        } else {
            sendBuffer(response_data, request_command);
        }
        String response = decode(response_data.readBytes());
        Tokenizer tokenizer = new Tokenizer(response);
        byte error_code = Byte.parseByte(tokenizer.nextToken());
        if (error_code == 0) {
            fillMessage(tokenizer, sent);
        }
        return error_code;
    }

    /**
     * Reads eight tokens in a fixed order. Dates arrive in seconds and are stored in milliseconds,
     * so 1000 becomes 1000000; flags and attachmentCount are narrowed to byte, so 300 would become
     * 44.
     */
    private static void fillMessage(Tokenizer tokenizer, EmailMessage message) {
        message.id = tokenizer.nextToken();
        message.timestamp = Long.parseLong(tokenizer.nextToken());
        message.seen = "1".equals(tokenizer.nextToken());
        message.server = tokenizer.nextToken().toLowerCase();
        message.date = Long.parseLong(tokenizer.nextToken()) * 1000;
        message.flags = (byte)Integer.parseInt(tokenizer.nextToken());
        message.size = Long.parseLong(tokenizer.nextToken());
        message.attachmentCount = (byte)Integer.parseInt(tokenizer.nextToken());
    }

    /**
     * No cache key and no relogin retry; login, probeConnection, setMessageStatus and
     * fetchAttachment send this way.
     */
    private void sendRequest(ByteSink response_data, StringBuffer request_command) {
        sendAndTrack(response_data, null, request_command, null);
    }

    /**
     * Vector.copyInto throws ArrayStoreException if an element is not a Persistable; a null Vector
     * stays null.
     */
    private void sendWithAttachments(ByteSink response_data, StringBuffer request_command, Vector attachments) {
        Persistable[] attachmentsArray = null;
        if (attachments != null) {
            attachmentsArray = new Persistable[attachments.size()];
            attachments.copyInto(attachmentsArray);
        }
        sendAndTrack(response_data, null, request_command, attachmentsArray);
    }

    /**
     * A pending request is completed first, given this call's cache key, and cleared in finally.
     * If it fails, the failure propagates, the pending request is dropped, and this request is not
     * sent.
     */
    private void sendAndTrack(ByteSink response_data, String cacheKey, StringBuffer request_command, Persistable[] attachments) {
        if (pendingRequest != null) {
            try {
                pendingRequest.awaitResponse(cacheKey);
            } finally {
                pendingRequest = null;
            }
        }

        send(response_data, cacheKey, request_command, attachments);
    }

    /**
     * Send request to the server.
     *
     * @param response_data
     *          response data stream
     * @param request_command
     *          request buffer
     * @param attachments
     *          file attachments (may be null)
     * @param cacheKey
     *          cache key (may be null)
     */
    protected final void send(ByteSink response_data, String cacheKey, StringBuffer request_command, Persistable[] attachments) {
        byte status = 0;
        byte[] cachedResponse = null;
        PostRequest executingRequest = null;

        // Checked before the cache read so a stopped client does no work, and checked again under
        // the lock because stop may run in between.
        if (stopped) {
            status = 62;
            throw new CodedException(status);
        }
        try {
            if (cacheKey != null) {
                if (debugMode) {
                    TransferProgress.getInstance().setStatus(Localizer.findKey("ACCESING_MEMORY"));
                }
                // The cache is read outside the lock, so a slow store does not block stop.
                cachedResponse = RecordCache.getInstance().get(cacheKey);
            }
            synchronized (stopped) {
                if (stopped) {
                    status = 62;
                    throw new CodedException(status);
                }
                if (cachedResponse != null) {
                    /*
                     * Return from cache if we have one
                     */
                    response_data.write(cachedResponse, 0, cachedResponse.length);
                    // A cached reply is written to the sink and returned without any transport
                    // being opened.
                    return;
                }
                // A transport is opened only when none exists or the last one closed; roaming
                // blocks this with code 68 before anything is created.
                if (request == null || request.isClosed()) {
                    if (Midlet.checkForRoaming()) {
                        status = 68;
                        throw new CodedException(status);
                    }
                    // Detection runs only while the mode is unset; during detectConnection's
                    // probes the mode is already 0 or 1, so this does not recurse.
                    if (connectionMode == -1) {
                        detectConnection(false);
                    }
                    if (connectionMode == 1) {
                        request = new HttpPostConnection(accountSettings.protocol, accountSettings.username, accountSettings.serverHost, accountSettings.password, timeout, debugMode);
                    } else {
                        request = new SocketTransport(accountSettings.protocol, accountSettings.username, accountSettings.serverHost, accountSettings.password, timeout, debugMode);
                    }
                }
                // The transport is copied to a local and used outside the lock, so stop can take
                // the lock and cancel it while the send is blocked.
                executingRequest = request;
            }
            String requestStr = request_command.toString();
            // The timeout is set on every send, so a later setTimeout also reaches a transport
            // that is already open.
            executingRequest.setTimeout(timeout);
            executingRequest.send(response_data, requestStr, attachments, keepAlive);

            // Only replies with code 0 are cached, so an error is fetched again the next time.
            if (cacheKey != null && response_data.getResultCode() == 0) {
                RecordCache.getInstance().put(cacheKey, response_data.toByteArray());
            }
        } catch (IOException e) {
            // A cancelled transport reports 62, the same code as a stopped client, and any other
            // I/O failure reports 63, the code detectConnection answers by probing HTTP.
            status = executingRequest.isCancelled() ? (byte) 62 : 63;
            throw new CodedException(status);
        }
    }

    /**
     * For "Inbox" the address token is the sender; for any other folder it is the recipient, and
     * the sender becomes the primary account. The folder comes from the argument, not the reply,
     * unlike the boolean overload, which reads one extra folder token.
     */
    private static EmailMessage parseMessage(Tokenizer tokenizer, String folderName) {
        EmailMessage message = new EmailMessage();
        message.id = tokenizer.nextToken();
        message.timestamp = Long.parseLong(tokenizer.nextToken());
        message.seen = "1".equals(tokenizer.nextToken());
        message.server = tokenizer.nextToken().toLowerCase();
        if (folderName.equals("Inbox")) {
            message.from = tokenizer.nextToken().toLowerCase();
        }
        else {
            message.to = tokenizer.nextToken().toLowerCase();
            message.from = (String) accountNames.elementAt(0);
        }
        message.date = Long.parseLong(tokenizer.nextToken()) * 1000;
        message.subject = tokenizer.nextToken();
        message.flags =  (byte)Integer.parseInt(tokenizer.nextToken());
        message.size = Long.parseLong(tokenizer.nextToken());
        message.attachmentCount =  (byte)Integer.parseInt(tokenizer.nextToken());
        message.folder = folderName;
        // Each sender is added to ContactStore without a commit; callers commit once after their
        // parse loop.
        ContactStore.getInstance().addContact(message.from);
        return message;
    }

    /**
     * onUpdate true reads the address as the recipient with the primary account as sender,
     * otherwise as the sender; the folder is taken from a final token of the reply.
     */
    private static EmailMessage parseMessage(Tokenizer tokenizer, boolean onUpdate) {
        EmailMessage message = new EmailMessage();
        message.id = tokenizer.nextToken();
        message.timestamp = Long.parseLong(tokenizer.nextToken());
        message.seen = "1".equals(tokenizer.nextToken());
        message.server = tokenizer.nextToken().toLowerCase();
        if (onUpdate) {
            message.to = tokenizer.nextToken().toLowerCase();
            message.from = (String) accountNames.elementAt(0);
        }
        else {
            message.from = tokenizer.nextToken().toLowerCase();
        }
        message.date = Long.parseLong(tokenizer.nextToken()) * 1000;
        message.subject = tokenizer.nextToken();
        message.flags =  (byte)Integer.parseInt(tokenizer.nextToken());
        message.size = Long.parseLong(tokenizer.nextToken());
        message.attachmentCount =  (byte)Integer.parseInt(tokenizer.nextToken());
        message.folder = tokenizer.nextToken();
        ContactStore.getInstance().addContact(message.from);
        return message;
    }

    /**
     * Convert a byte array to a string using the configured charset.
     *
     * @param byteArray
     *          array to convert
     * @return converted string
     */
    private static String decode(byte[] byteArray) {
        try {
            // A charset the platform does not support falls back to the default encoding instead
            // of throwing.
            return new String(byteArray, charset);
        } catch (UnsupportedEncodingException ex) {
            return new String(byteArray);
        }
    }

    /**
     * Field order is 'a', session, path, width, height and both options; the same five values
     * build the cache key in fetchImage and fetchImageAsync.
     */
    private static StringBuffer buildImageRequest(String imagePath, int width, int height, short firstOption, short secondOption) {
        StringBuffer request_command = new StringBuffer(sessionId.length() + imagePath.length() + 30);
        request_command.append('a');
        request_command.append('|');
        request_command.append(sessionId);
        request_command.append('|');
        request_command.append(imagePath);
        request_command.append('|');
        request_command.append(width);
        request_command.append('|');
        request_command.append(height);
        request_command.append('|');
        request_command.append(firstOption);
        request_command.append('|');
        request_command.append(secondOption);
        return request_command;
    }

    /**
     * Reads session id, temporary password, dictionary version and time zone, then treats every
     * remaining token as an account name. sessionId is set first because the dictionary and status
     * requests below send it.
     */
    private void applyLogin(LoginSettings settings, Tokenizer tokenizer) {
        userName = settings.userName;
        sessionId = tokenizer.nextToken();

        String tempPassword = tokenizer.nextToken();
        // The temporary password is stored only when credentials are to be remembered and this is
        // not an auto-connect login.
        if (settings.rememberCredentials && !settings.autoConnect) {
            settings.setServer(tempPassword, true);
            settings.save();
        }
        String newDictVersion = tokenizer.nextToken();
        TimeFormat.setTimeZone(Integer.parseInt(tokenizer.nextToken()));
        // The list is cleared first so names from an earlier login do not remain.
        accountNames.removeAllElements();
        while (tokenizer.hasMoreTokens()) {
            accountNames.addElement(tokenizer.nextToken());
        }
        String[][] data;
        Dictionary dict = new Dictionary();
        // A dictionary is fetched with 'm' only when the stored name differs from the version the
        // server sent. The reply gives the new name, a row count and then rows of four tokens that
        // fill the array in order.
        if (!dict.name.equals(newDictVersion)) {
            int dict_bufferCapacity = sessionId.length() + 5;
            StringBuffer dict_request = new StringBuffer(dict_bufferCapacity);
            dict_request.append('m');
            dict_request.append('|');
            dict_request.append(sessionId);
            CompressedStream dict_response = new CompressedStream(true);
            sendBuffer(dict_response, dict_request);
            String dict_value = decode(dict_response.readBytes());
            Tokenizer dict_tokenizer = new Tokenizer(dict_value);
            if (Byte.parseByte(dict_tokenizer.nextToken()) == 0) {
                dict_value = dict_tokenizer.nextToken();
                // The row count is parsed as a long and cast to int; more rows than the count
                // overflow the array, and fewer leave trailing null entries.
                data = new String[(int) Long.parseLong(dict_tokenizer.nextToken())][];
                for (int dict_index = 0; dict_tokenizer.hasMoreTokens(); dict_index++) {
                    String[] dict_row;
                    dict_row = new String[4];
                    dict_row[0] = dict_tokenizer.nextToken();
                    dict_row[1] = dict_tokenizer.nextToken();
                    dict_row[2] = dict_tokenizer.nextToken();
                    dict_row[3] = dict_tokenizer.nextToken();
                    data[dict_index] = dict_row;
                }
                dict.name = dict_value;
                dict.entries = data;
                dict.save();
            }
        }
        String[] dictInfo = Dictionary2.getDictionaryInfo();
        // Missing info and an empty entry 3 both count as missing. The file searched for is "dict"
        // plus the language plus ".txt", for example "dicten.txt" for "en", and the first match is
        // loaded.
        boolean mainDictMissing = dictInfo == null || dictInfo[3].length() == 0;
        if (mainDictMissing) {
            Dictionary2.loadDictionary(Dictionary2.search(
                    new StringBuffer("dict").append(new AppSettings().getLanguage()).append(".txt").toString())[0]);
        }
        AppSettings appSettings = new AppSettings();
        // A page size of -1 means none is stored yet; the server's 'w' status then supplies
        // auto-save and page size, which are applied only when its code is 0.
        if (appSettings.getPageSize() == -1) {
            Object[] status = getStatus();
            byte msg = ((Byte) status[0]).byteValue();
            if (msg == 0) {
                appSettings.setAutoSave(((Boolean) status[1]).booleanValue());
                appSettings.setPageSize(((Integer) status[2]).intValue());
                appSettings.activate();
            }
        }
    }
}
