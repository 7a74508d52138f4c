/*
 * Runs the actions picked from an attachment's menu and builds the shared text, label and
 * edit-field widgets that screens use. onResult maps each chosen localized label to one of four
 * results: a queued task, a file picker, an image list screen, or an in-place expansion of a
 * compressed attachment's paragraphs. Audio playback downloads the attachment into the record
 * cache on first use, then plays from the cache. The static factories configure widgets from a
 * font and width; the edit-field variants fall back to a plain bordered field whenever the list
 * icon is unavailable.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class ActionHandler implements ResultCallback {

    /**
     * Created lazily on the first save-as request and reused afterwards for its proxy host.
     */
    AppSettings settings = null;
    ScreenManager screen;
    AttachmentItem item;
    /**
     * Record cache key under which the attachment's bytes are stored, paired with item.attachId.
     */
    private String key;

    private ActionHandler(final AttachmentItem item, final ScreenManager screen) {
        this.item = item;
        this.screen = screen;
    }

    public ActionHandler(final AttachmentItem item, final ScreenManager screen, final String key) {
        this(item, screen);
        this.key = key;
    }

    /**
     * Leaves item, screen and key null.
     */
    public ActionHandler() {}

    /**
     * Plays the attachment as audio, passing extension through to the player. A CodedException
     * from download or playback is rethrown to the caller.
     */
    public final void playAudio(final String extension) {
    	RmsOutputStream os = null;

        // check whether we have the attachment cached
        try {
            // Downloads only when the cache lacks this key and attachment id; later calls go
            // straight to playback.
            if (!RecordCache.exists(key, item.attachId)) {
                SyncClient client = SyncClient.getInstance();
                
                // Progress is shown on the screen during the download and cancelled once the cache
                // stream is closed.
                TransferProgress.getInstance().restart(client,
                                "DOWNLOADING_ATTACHMENT",
                                screen);
                    
                // The cache stream is kept in os so the catch block can remove the store if a
                // later step fails.
                os = RecordCache.createOutputStream(key, item.attachId);
                client.fetchAttachment(item.attachId, os);                    
                os.close();

                TransferProgress.getInstance().cancel();
            }

            // play the cached copy
            InputStream localUri = RecordCache.createInputStream(key, item.attachId);

            // The returned volume decides what the player is given: below 8 it gets -1, otherwise
            // the value itself. Example: 5 gives -1, 40 gives 40.
            int volume = SoundPlayer.play(localUri, extension,
                                          -1, true);
            
            VolumeControl control = SoundPlayer.getVolumeControl();

            // start the audio player
            AudioPlayer.getInstance().start(screen,
                                    "PLAYING",
                                    (byte) 1,
                                    volume < 8 ? -1 : volume, 
                                    control,
                                    new PlayerCommandHandler(screen));            
        } catch (CodedException ex) {
        	// os is still null when the attachment was already cached, so nothing is deleted in
        	// that case.
        	if (os != null) {
        		os.deleteStore();
        	}
        	
        	// Rethrown unchanged after the cleanup.
        	throw ex;
        }
    }

    /**
     * Dispatches on the chosen label by reference equality, so resultID must be the very instance
     * Localizer.findKey returns for that key. A label matching no branch does nothing, and the
     * method returns true in every case.
     */
    public final boolean onResult(final Object resultID) {
        if (Localizer.findKey("AS_TEXT") == resultID) {
            // Text, image, audio and video actions are posted to RunnableQueue instead of running
            // on the caller's thread.
            RunnableQueue.post(new AttachmentDownloadTask(this));
        } else if (Localizer.findKey("AS_IMAGE") == resultID) {
            RunnableQueue.post(new DownloadTask(this));            
        } else if (Localizer.findKey("SAVE_AS") == resultID) {
            // save the attachment
            if (settings == null) {
                settings = new AppSettings();
            }

            AttachmentDownloader downLoader =
                    new AttachmentDownloader(this);
            // Opens a file picker that hands the chosen location to the downloader, together with
            // the saved proxy host.
            new FilePickerScreen(screen, downLoader,
                                 true, settings.getProxyHost()).refresh();
        } else if (Localizer.findKey("PLAY_AUDIO") == resultID) { 
            RunnableQueue.post(new RunTask(this));
        } else if (Localizer.findKey("PLAY_VIDEO") == resultID) { 
        	RunnableQueue.post(new OpenVideoTask(this));
        } else if (Localizer.findKey("VIEW_IMAGE") == resultID) {

            // A child attachment browses its parent's children; any other item browses its own
            // items list.
            ListStore items = item.child
                              ? item.parent.children
                              : item.items;
                                
            // Filter out only images
            if (item.child) {
                // Only children are filtered: the siblings are copied into a new CircularList,
                // keeping images in order. Example: siblings [doc, img1, img2] become [img1,
                // img2].
                ListStore list = items;
                items = new CircularList();

                int count = list.capacity();
                for (int i = 0; i < count; i++) {
                    AttachmentItem child = (AttachmentItem)list.get(i);

                    if (child.isImage()) {
                        items.add(child);
                    }
                }
            }

            // Finds this item's position by equals. Example: in [img1, img2] with item img2 the
            // loop stops at 1; if the item is absent, the index ends equal to count.
            int initialIndex = 0;
            int count = items.capacity();

            for (initialIndex = 0; initialIndex < count; initialIndex++) {
                Object element = items.get(initialIndex);

                if (element.equals(item)) {
                    break;
                }
            }

            // pop up images
            ListScreen screen = new ListScreen(this.screen, items);
            // The list screen opens on the found index, with this.screen rather than the local of
            // the same name as its parent.
            screen.selectIndex(initialIndex);
        } else if (Localizer.findKey("OPEN_COMPRESS") == resultID) { 
            // compression: open

            // get the associated attachment item for this trigger
            AttachmentItem attachmentItem = item;

            // Toggles rather than sets the flag, so it flips even when the trigger paragraph is
            // not found below.
            attachmentItem.compressOpen = !attachmentItem.compressOpen;

            // get the document
            TextDocument document = attachmentItem.document;
            
            // get the paragraph to insert after
            Paragraph insertTrigger = attachmentItem.paragraph;
            // Paragraphs shown while expanded; the close branch removes this same set.
            Vector pending = attachmentItem.paragraphs;

            Vector paragraphs = document.getParagraphs();
            int count = paragraphs.size();

            int index;
            // Locates the trigger by identity, not by equals.
            for (index = 0; index < count; index++) {
                if (insertTrigger == paragraphs.elementAt(index)) {
                    break;
                }
            }
            
            // Inserts only when the trigger is present. Example: a trigger at 2 with pending [a,
            // b] puts a at 3 and b at 4, keeping their order.
            if (index < count) {
                // insert the pending paragraphs after the trigger
                index++;

                count = pending.size();
                for (int i = 0; i < count; i++) {
                    paragraphs.insertElementAt(pending.elementAt(i),
                                                index+i);
                }
            }
            
            // update the screen
            attachmentItem.document.repaint();
        } else if (Localizer.findKey("CLOSE_COMPRESS") == resultID) { 
            // compression: close

            // get the associated attachment item for this trigger
            AttachmentItem attachmentItem = item;
            
            // Also a toggle, mirroring the open branch.
            attachmentItem.compressOpen = !attachmentItem.compressOpen;

            TextDocument document = attachmentItem.document;
            Vector pending = attachmentItem.paragraphs;

            // remove the particular paragraphs
            Vector paragraphs = document.getParagraphs();
            int count = pending.size();
            for (int i = 0; i < count; i++) {
                // removeElement drops the first equal occurrence of each pending paragraph; one
                // that is not in the document is skipped silently.
                paragraphs.removeElement(pending.elementAt(i));
            }

            // update the screen
            attachmentItem.document.repaint();
        }

        return true;
    }

    /**
     * Builds a read-only text editor of the given width with every colour set to white, style and
     * display applied and scrolling reset.
     */
    public static TextEditor newEditor(final short width) {
        TextEditor editor = new TextEditor(width);
        editor.setBorderColor(0xffffff);
        editor.setNormalColor(0xffffff);
        editor.setFocusedColor(0xffffff);
        editor.setReadonlyColor(0xffffff);
        editor.applyStyle();
        editor.applyDisplay();
        editor.resetScrollPosition();        
        editor.setEditable(false);

        return editor;
    }

    public static TextElement createLabel(final String label,
                                               final TextFont font,
                                               short width)
    {
        String name = Localizer.findKey(label);

        // A width of -1 sizes the element from the font; any other value fixes it to that width.
        TextElement bulletItem = width == -1
                                 ? new TextElement(name, font)
                                 : new TextElement(name, width);
        bulletItem.borderColor = 0xffffffff;
        bulletItem.highlightColor = 0xffffffff;
        bulletItem.height = 24;
        bulletItem.backgroundColor = 0x00000000;                        
        bulletItem.setFont(font);
        // Fixed height is the baseline plus 2. Example: baseline 12 gives 14.
        bulletItem.fixedHeight = (short)(font.getBaseline() + 3 - 1);
        
        return bulletItem;
    }

    /**
     * Builds a bordered field with rounded corners; editability, caret, predictor and multiline
     * mode are passed straight through.
     */
    public static EditField newField(final TextFont font,
                                     final WordPredictor predictor,
                                     final boolean multiline,
                                     final boolean caret,
                                     final boolean editable,
                                     final short width,                                     
                                     final short height) 
    {
        EditField field = new EditField(width, height);
        field.setFocusedColor(0xffffff);
        field.setNormalColor(0xfffff4d8);
        field.setReadonlyColor(0xffffff);
        field.applyStyle();
        field.setBorderVisible(true);
        field.setBorderColor(0xefc15a);
        field.enableRoundedCorners();
        field.setFont(font);
        field.setEditable(editable);
        field.setCaretVisible(caret);
        field.setPredictor(predictor, multiline);
        // The height hint is the font baseline plus 5. Example: baseline 12 gives 17.
        field.setWidthHint((short)(font.getBaseline() + 1 + 4));
        // Vertical offset here is 4, against 14 in the mode-based variant.
        field.setVerticalOffset((short)4);

        return field;        
    }

    /**
     * Returns 0 when the list icon cannot be obtained, which sends buildField to the plain
     * bordered field; otherwise returns the requested mode unchanged.
     */
    private static byte modeOrZero(final byte mode) {
        if (IconCache.getInstance().getListIcon(false) == null) {
            return 0;
        }

        return mode;
    }
    
    private static EditField buildField(final byte mode,
                                        final TextFont font,
                                        final WordPredictor predictor,
                                        final boolean multiline,
                                        final boolean caret,
                                        final boolean editable,
                                        final short width)
    {
        // Mode 0 falls back to newField, passing width as both width and height. Example: width
        // 120 gives a 120 by 120 field.
        if (mode == 0) {
            return newField(font, predictor, multiline,
                            caret, editable, width, width);
        }
        
        // Other modes build the field from the mode value; its width hint is the baseline plus 2
        // and its vertical offset is 14.
        EditField field = new EditField(mode);
        field.applyStyle();
        field.setFont(font);
        field.setEditable(editable);
        field.setCaretVisible(caret);
        field.setPredictor(predictor, multiline);
        field.setWidthHint(font.getBaseline() + 2);
        field.setVerticalOffset((short)14);

        return field;
    }

    public static EditField newCompactSingleField(final TextFont font,
                                                  final WordPredictor predictor,
                                                  final short width) 
    {
        // Mode 1 gives a single-line, editable field with no caret; it falls back to mode 0 when
        // the list icon is missing.
        return buildField(modeOrZero((byte) 1),
                          font,
                          predictor,
                          false, false, true, width);
    }

    public static EditField createField(final TextFont font,
                                                 final WordPredictor predictor,
                                                 final boolean multiline,
                                                 final boolean caret,
                                                 final short width)
    {
        // Mode 2 gives a read-only field with caller-chosen multiline and caret, with the same
        // fallback as the compact field.
        return buildField(modeOrZero((byte) 2),
                          font, predictor, multiline, caret, false, width);
    }

    public static TextElement newStyledItem(final String label,
                                            final TextFont font,
                                            final short width)
    {
        IconCache iconCache = IconCache.getInstance();

        Sprite sprite = null;
        // Without a logo icon, the plain label from createLabel is returned instead, following
        // that method's width rule.
        if ((sprite = iconCache.logoIcon) == null) {
            return createLabel(label, font, width);
        }

        // Here the element's width comes from the sprite.
        TextElement bulletItem =
                        new TextElement(
                            Localizer.findKey(label),
                            (short)sprite.getWidth(),
                            sprite);

        bulletItem.borderColor = 0x94a0a5;
        bulletItem.highlightColor = 0x94a0a5;                    
        bulletItem.height = 24;
        bulletItem.backgroundColor = 0xffffff;                        
        bulletItem.setFont(font);
        // Fixed height is the baseline plus 2, the same as createLabel.
        bulletItem.fixedHeight = (short)(font.getBaseline() + 2);
        
        return bulletItem;
    }

}
