/*
 * Holds the application's user preferences as one persisted record of type 3, with defaults from
 * the constructor and a shared instance that other code reads through getInstance. serialize
 * writes every field with DataOutputStream in a fixed order, and deserialize reads that order
 * back. After a required leading block, deserialize reads three appended groups, each inside its
 * own EOFException handler, so shorter input still loads and the missing groups take fallback
 * values. activate calls the inherited save and then publishes the object as the shared instance,
 * so a caller builds or edits an object, sets its fields and activates it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One shared instance exists from class load; resetAll replaces it with defaults, and activate
 * makes the saved object the shared one.
 */
public final class AppSettings extends BaseRecord {
    private boolean autoLogin;
    /**
     * The four time fields hold text, not numbers; the constructor sets a window from "00":"00" to
     * "24":"00", and nothing here checks their format.
     */
    private String startHour;
    private String startMinute;
    private String endHour;
    private String endMinute;
    private boolean showNotifications;
    private boolean sound;
    private boolean silentMode;
    private String ringtone;
    private String wallpaper;
    private boolean showClock;
    private boolean fullScreen;
    private boolean alerts;
    private byte theme;
    private int pageHeight;
    private byte status;
    private boolean backlight;
    private boolean firstRun;
    private byte priority;
    private boolean priorityEnabled;
    private boolean priorityAuto;
    private int snoozeMinutes;
    private boolean speakerOn;
    private boolean vibrate;
    private boolean led;
    private int volume;
    private boolean autoSave;
    private int pageSize;
    private String proxyHost;
    private String locale;
    private byte sortOrder;
    /**
     * The static block assigns this object, and each resetAll or activate call assigns it again,
     * so a reference a caller kept from getInstance can stop being the shared one after either
     * call.
     */
    private static AppSettings instance;

    static {
        instance = new AppSettings();
    }

    /**
     * Builds the default preference set; fields that deserialize cannot read take the values in
     * its catch blocks, not these.
     */
    public AppSettings() {
        autoLogin = true;
        startHour = "00";
        startMinute = "00";
        endHour = "24";
        endMinute = "00";
        // -1 counts as neither on nor off for isUsePush and isStatusOff.
        status = -1;
        pageHeight = 560;
        showNotifications = true;
        sound = true;
        silentMode = false;
        ringtone = "";
        wallpaper = "";
        showClock = true;
        fullScreen = false;
        alerts = true;
        theme = 1;
        backlight = true;
        firstRun = true;
        priority = -1;
        priorityEnabled = false;
        priorityAuto = false;
        speakerOn = false;
        snoozeMinutes = 40;
        vibrate = false;
        led = false;
        volume = 50;
        autoSave = true;
        pageSize = 10;
        proxyHost = "";
        locale = "";
        sortOrder = 0;
        // Stores type code 3, the value getType returns, through the inherited setType;
        // GameProgress uses 1 and LoginSettings 2.
        setType(getType());
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static void resetAll() {
        instance = new AppSettings();
    }

    public final short getType() {
        return 3;
    }

    public final void setBacklight(boolean enabled) {
        this.backlight = enabled;
    }

    public final boolean isBacklight() {
        return this.backlight;
    }

    public final void setAutoLogin(boolean enabled) {
        this.autoLogin = enabled;
    }

    public final boolean isAutoLogin() {
        return this.autoLogin;
    }

    public final String getStartHour() {
        return this.startHour;
    }

    public final void setStartHour(String hour) {
        this.startHour = hour;
    }

    public final String getStartMinute() {
        return this.startMinute;
    }

    public final void setStartMinute(String minute) {
        this.startMinute = minute;
    }

    public final String getEndHour() {
        return this.endHour;
    }

    public final void setEndHour(String hour) {
        this.endHour = hour;
    }

    public final String getEndMinute() {
        return this.endMinute;
    }

    public final void setEndMinute(String minute) {
        this.endMinute = minute;
    }

    public final boolean isShowNotifications() {
        return this.showNotifications;
    }

    public final void setShowNotifications(boolean enabled) {
        this.showNotifications = enabled;
    }

    public final boolean isSound() {
        return this.sound;
    }

    public final void setSound(boolean enabled) {
        this.sound = enabled;
    }

    public final boolean isDeleteCacheOnExit() {
        return this.silentMode;
    }

    public final void setSilentMode(boolean enabled) {
        this.silentMode = enabled;
    }

    public final String getRingtone() {
        return this.ringtone;
    }

    public final void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public final String getWallpaper() {
        return this.wallpaper;
    }

    public final void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    public final boolean isShowClock() {
        return this.showClock;
    }

    public final void setShowClock(boolean enabled) {
        this.showClock = enabled;
    }

    public final boolean isFullScreen() {
        return this.fullScreen;
    }

    public final void setFullScreen(boolean enabled) {
        this.fullScreen = enabled;
    }

    public final boolean isAlerts() {
        return this.alerts;
    }

    public final void setAlerts(boolean enabled) {
        this.alerts = enabled;
    }

    public final byte getAlertSeconds() {
        return this.theme;
    }

    public final void setAlertSeconds(byte theme) {
        this.theme = theme;
    }

    public final int getPoolingInterval() {
        return this.pageHeight;
    }

    public final void setPoolingInterval(int height) {
        this.pageHeight = height;
    }

    public final byte getStatus() {
        return this.status;
    }

    public final void setStatus(byte status) {
        this.status = status;
    }

    public final boolean isUsePush() {
        return this.status == 1;
    }

    public final boolean isStatusOff() {
        return this.status == 0;
    }

    /**
     * This only sets the flag to false; it becomes true again only through a new instance or
     * through deserialize of bytes saved with it true.
     */
    public final void clearFirstRun() {
        this.firstRun = false;
    }

    public final boolean isFirstRun() {
        return this.firstRun;
    }

    public final byte getPriority() {
        return this.priority;
    }

    public final void setPriority(byte priority) {
        this.priority = priority;
    }

    public final boolean isVibrate() {
        return this.vibrate;
    }

    public final void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public final boolean isLed() {
        return this.led;
    }

    public final void setLed(boolean led) {
        this.led = led;
    }

    public final int getVolume() {
        return this.volume;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final boolean isAutoSave() {
        return this.autoSave;
    }

    public final void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public final int getPageSize() {
        return this.pageSize;
    }

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public final String getProxyHost() {
        return this.proxyHost;
    }

    public final void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * locale must not be null here; the empty string, which is both the default and the
     * deserialize fallback, reports no locale.
     */
    public final boolean hasLocale() {
        return this.locale.length() > 0;
    }

    public final void setLocale(String locale) {
        this.locale = locale;
    }

    public final String getLanguage() {
        return this.locale;
    }

    public final void setSortOrder(byte order) {
        this.sortOrder = order;
    }

    public final byte getSortOrder() {
        return this.sortOrder;
    }

    /**
     * The leading block, through firstRun, has no handler, so input that ends inside it throws
     * EOFException to the caller after overwriting the fields already read. Each later try block
     * covers one appended group, and an EOFException anywhere in a group replaces the whole group
     * with fallbacks, including values already read from it. For example, bytes that end right
     * after firstRun give priorityEnabled true, priority -1, snoozeMinutes 0, vibrate false,
     * volume 50 and pageSize 10.
     */
    public final void deserialize(byte[] data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        
        this.autoLogin = dis.readBoolean();
        this.startHour = dis.readUTF();
        this.startMinute = dis.readUTF();
        this.endHour = dis.readUTF();
        this.endMinute = dis.readUTF();
        this.status = dis.readByte();
        this.pageHeight = dis.readInt();
        this.sound = dis.readBoolean();
        this.showNotifications = dis.readBoolean();
        this.silentMode = dis.readBoolean();
        this.showClock = dis.readBoolean();
        this.alerts = dis.readBoolean();
        this.theme = dis.readByte();
        this.backlight = dis.readBoolean();
        this.firstRun = dis.readBoolean();
        
        // First appended group: priorityEnabled, priority and priorityAuto, in the order serialize
        // writes them.
        try {
            this.priorityEnabled = dis.readBoolean();
            this.priority = dis.readByte();
            this.priorityAuto = dis.readBoolean();
        } catch (EOFException e) {
            this.priorityEnabled = true;
            this.priority = -1;
            this.priorityAuto = true;
        }
        
        // Second group, from snoozeMinutes to fullScreen; its fallback restores showClock to true
        // and clears ringtone and wallpaper to empty strings.
        try {
            this.snoozeMinutes = dis.readInt();
            this.speakerOn = dis.readBoolean();
            this.vibrate = dis.readBoolean();
            this.led = dis.readBoolean();
            this.ringtone = dis.readUTF();
            this.wallpaper = dis.readUTF();
            this.showClock = dis.readBoolean();
            this.fullScreen = dis.readBoolean();
        } catch (EOFException e) {
            this.snoozeMinutes = 0;
            this.speakerOn = false;
            this.vibrate = false;
            this.led = false;
            this.ringtone = "";
            this.wallpaper = "";
            this.showClock = true;
            this.fullScreen = false;
        }
        
        // The read order must match the tail of serialize exactly, because DataInputStream has no
        // field markers and one shifted read misreads every value after it.
        try {
            this.volume = dis.readInt();
            this.autoSave = dis.readBoolean();
            this.pageSize = dis.readInt();
            this.proxyHost = dis.readUTF();
            this.locale = dis.readUTF();
            this.sortOrder = dis.readByte();
        } catch (EOFException e) {
            this.volume = 50;
            this.autoSave = true;
            this.pageSize = 10;
            this.locale = "";
            this.sortOrder = 0;
        }
        
        dis.close();
        bis.close();
    }

    /**
     * Every String field must be non-null, because writeUTF throws NullPointerException on null.
     * Each string's modified UTF-8 form must also fit in 65535 bytes, or writeUTF throws
     * UTFDataFormatException. Each string costs two length bytes plus its encoded bytes, so the
     * default "00" takes 4 bytes.
     */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        dos.writeBoolean(this.autoLogin);
        dos.writeUTF(this.startHour);
        dos.writeUTF(this.startMinute);
        dos.writeUTF(this.endHour);
        dos.writeUTF(this.endMinute);
        dos.writeByte(this.status);
        dos.writeInt(this.pageHeight);
        dos.writeBoolean(this.sound);
        dos.writeBoolean(this.showNotifications);
        dos.writeBoolean(this.silentMode);
        dos.writeBoolean(this.showClock);
        dos.writeBoolean(this.alerts);
        dos.writeByte(this.theme);
        dos.writeBoolean(this.backlight);
        dos.writeBoolean(this.firstRun);
        // From here on the fields form the appended groups that deserialize reads with fallbacks;
        // a new field placed anywhere but the end would shift everything read after it.
        dos.writeBoolean(this.priorityEnabled);
        dos.writeByte(this.priority);
        dos.writeBoolean(this.priorityAuto);
        dos.writeInt(this.snoozeMinutes);
        dos.writeBoolean(this.speakerOn);
        dos.writeBoolean(this.vibrate);
        dos.writeBoolean(this.led);
        dos.writeUTF(this.ringtone);
        dos.writeUTF(this.wallpaper);
        dos.writeBoolean(this.showClock);
        dos.writeBoolean(this.fullScreen);
        dos.writeInt(this.volume);
        dos.writeBoolean(this.autoSave);
        dos.writeInt(this.pageSize);
        dos.writeUTF(this.proxyHost);
        dos.writeUTF(this.locale);
        dos.writeByte(this.sortOrder);
        
        // The array is taken before the streams close; DataOutputStream writes straight through to
        // the byte array with no buffer of its own, so no flush is needed.
        byte[] result = bos.toByteArray();
        dos.close();
        bos.close();
        return result;
    }

    /**
     * Saves before swapping the shared instance, so if save throws, getInstance keeps returning
     * the previous object.
     */
    public final synchronized void activate() {
        super.save();
        instance = this;
    }
}
