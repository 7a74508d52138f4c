/*
 * Represents one attachment inside a text document as a Component that can be laid out, drawn,
 * selected and written back out as an attach tag. Items come either from a local Persistable or
 * from parsing tag text with parse, which reads one tag and, for an rar or zip type, treats every
 * tag after it as a contained file with its own Paragraph and parent link. The label built from
 * name, child count and size is the only text shown, searched or measured. register and saveState
 * share a Hashtable keyed by attachId, so register must fill it before saveState can copy a
 * matching entry's fields back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class AttachmentItem implements Component {
   int length;
   TextDocument document;
   ListStore items;
   String attachId;
   private String type;
   private String size;
   String name;
   String label;
   String mimeType;
   ListStore children;
   Vector paragraphs;
   AttachmentItem parent;
   boolean child;
   boolean compressOpen;
   private TextFont font;
   private short indent;
   private short wrapWidth;
   private Sprite sprite;
   private OptionList menu;
   boolean isLocal;
   Paragraph paragraph;
   Persistable attachment;

   /**
    * Sets only attachId and label; name, type, size, font and sprite stay null, so buildLabel is
    * not run here.
    */
   public AttachmentItem(String attachId0, String name0) {
      this.label = null;
      this.mimeType = "examplesoft/unknown";
      this.attachment = null;
      this.attachId = attachId0;
      this.label = name0;
      this.compressOpen = true;
   }

   /**
    * Wraps a local source: attachId comes from source.getType(), the type code from the file
    * name's extension, and the length is 1; attachment is assigned only after the delegated
    * constructor has built the label.
    */
   public AttachmentItem(TextFont font0, short wrapWidth0, short indent0, ListStore enumeration0, TextDocument document0, Paragraph paragraph0, Persistable source) {
      this(source.getType(), source.getName(), String.valueOf(source.getSize()), typeCode(source.getName()), "examplesoft/unknown", false, true, font0, wrapWidth0, indent0, enumeration0, 1, document0, paragraph0);
      this.attachment = source;
   }

   private AttachmentItem(String aid, String aname, String aSize, String aType, String aMimeType, boolean child0, boolean local, TextFont font0, short wrapWidth0, short indent0, ListStore items0, int attachLength, TextDocument doc, Paragraph p) {
      this.label = null;
      this.mimeType = "examplesoft/unknown";
      this.attachment = null;
      this.attachId = aid;
      this.type = aType;
      this.mimeType = aMimeType;
      this.name = aname;
      this.size = aSize;
      this.font = font0;
      this.child = child0;
      this.isLocal = local;
      this.wrapWidth = wrapWidth0;
      this.indent = indent0;
      this.items = items0;
      this.length = attachLength;
      this.document = doc;
      this.paragraph = p;
      this.compressOpen = true;
      // The icon is looked up by type code, so the type must be set before this line.
      this.sprite = IconCache.getInstance().getDigitIcon(aType);
      // children is still null here, so an archive's first label has no file count; parse rebuilds
      // it once children are attached.
      this.label = this.buildLabel();
      if (this.isArchive()) {
         this.children = new CircularList();
         this.paragraphs = new Vector();
      }

   }

   // Maps the file extension to the attachment type code ("-1" when unknown).
   private static String typeCode(String name) {
      String type = "-1";
      // 46 is '.'; a name with no dot, or one ending in a dot such as "file.", keeps "-1".
      int dot = name.lastIndexOf(46);
      if (dot != -1 && dot < name.length() - 1) {
         String ext = name.substring(dot + 1).toLowerCase();
         if ("bmp crw dcr gif ico jpeg jpg nef orf png psd raw tiff x3f cr2".indexOf(ext) != -1) {
            type = "0";
         } else if ("abc acgi asm asp c c++ cc com conf cpp csh css cxx def el etx f f77 f90 flx for g h hh hlb htc htm html htmls htt htx idc jav java ksh list log lsp lst lsx m mar mcf p pas pl pm py rb rexx s scm sdml sgm sgml sh shtml ssi tcl tcsh text tsv txt uil uni unis uri uu uue vcs wml wmls wsc xml zsh".indexOf(ext) != -1) {
            type = "1";
         } else if ("pdf".indexOf(ext) != -1) {
            type = "2";
         } else if ("doc rtf odt sxw sdw docm docx".indexOf(ext) != -1) {
            type = "3";
         } else if ("ppt pps odp swi sdd pptx ppsx ppsm pptm".indexOf(ext) != -1) {
            type = "4";
         } else if ("rar".indexOf(ext) != -1) {
            type = "6";
         } else if ("zip".indexOf(ext) != -1) {
            type = "7";
         } else if ("xls xlt stc sxc sdc ods xlsm xlsx xlsb".indexOf(ext) != -1) {
            type = "10";
         } else if ("amr au snd mid rmi mp3 aif aifc aiff m3u ra ram wav".indexOf(ext) != -1) {
            type = "12";
         } else if ("zip mp2 mpa mpe mpeg mpg mpv2 mov qt lsf lsx asf asr asx avi movie".indexOf(ext) != -1) {
            type = "5";
         }
      }

      return type;
   }

   public final void register(Hashtable anchorTable) {
      anchorTable.put(this.attachId, this);
   }

   /**
    * Copies the attachment and its metadata from the item registered under the same attachId,
    * leaving label, font and layout fields of this instance as they are.
    */
   public final void saveState(Hashtable anchorTable) {
      if (anchorTable.containsKey(this.attachId)) {
         AttachmentItem temp = (AttachmentItem)anchorTable.get(this.attachId);
         this.attachment = temp.attachment;
         this.type = temp.type;
         this.mimeType = temp.mimeType;
         this.name = temp.name;
         this.size = temp.size;
         this.child = temp.child;
         this.isLocal = temp.isLocal;
      }

   }

   public final void setWrapWidth(short x) {
      this.wrapWidth = x;
   }

   // Parses an attach tag; for archives the following tags are read as its contained files.
   public static AttachmentItem parse(String content, int start, TextFont font0, short wrapWidth0, short indent0, ListStore items0, TextDocument d, Paragraph p) {
      AttachmentItem attach = parseAttach(content, start, font0, wrapWidth0, indent0, items0, d, p);
      if (attach != null && attach.isArchive()) {
         // Each contained file's tag starts right where the previous tag ended, since every parsed
         // item's length spans its tag up to and including '>'.
         int childStart = start + attach.length;
         ListStore childList = new CircularList();
         int contentLen = content.length();

         AttachmentItem child;
         for(; childStart < contentLen; childStart += child.length) {
            child = parseAttach(content, childStart, font0, wrapWidth0, indent0, items0, d, p);
            childList.add(child);
            // The paragraph holds only this child's tag text; every AttachmentItem found in it is
            // linked back to the archive through parent.
            Paragraph paragraph = new Paragraph(d, content.substring(childStart, childStart + child.length), font0, wrapWidth0, indent0, false, items0, false);
            int size = paragraph.size();

            for(int j = 0; j < size; ++j) {
               Component component;
               if ((component = paragraph.componentAt(j)) instanceof AttachmentItem) {
                  ((AttachmentItem)component).parent = attach;
               }
            }

            attach.paragraphs.addElement(paragraph);
         }

         // The archive's length is widened to the end of content, so the caller skips past all
         // contained tags as well.
         attach.length = contentLen - start;
         attach.children = childList;
         attach.label = attach.buildLabel();
      }

      return attach;
   }

   /**
    * "6" and "7" are the codes typeCode gives to rar and zip.
    */
   private boolean isArchive() {
      return !"6".equals(this.type) && !"7".equals(this.type) ? false : true;
   }

   public final boolean isImage() {
      return "0".equals(this.type);
   }

   /**
    * Uses only attachId, matching equals, so two items with the same id collide in the anchor
    * Hashtable.
    */
   public final int hashCode() {
      int hash = 415 + (this.attachId != null ? this.attachId.hashCode() : 0);
      return hash;
   }

   public final boolean equals(Object o) {
      if (!(o instanceof AttachmentItem)) {
         return false;
      } else {
         return this.attachId.equals(((AttachmentItem)o).attachId);
      }
   }

   public final String toString() {
      return "[AttachmentItem] " + this.label;
   }

   public final boolean search(String str, String anchor, DocumentCursor cursor) {
      return false;
   }

   public final boolean matches(String search, String opt, DocumentCursor position) {
      return false;
   }

   public final void reset() {
   }

   public final String getText() {
      return this.label;
   }

   /**
    * Offsets passed to indexOf, offsetAt and getWidth all index into this same label.
    */
   public final int getLength() {
      return this.label.length();
   }

   public final short draw(GraphicsContext g, short x, short y, Metrics metrics, DocumentCursor selectionStart, DocumentCursor selectionEnd, DocumentCursor highlightRegex, boolean justify, String searchQuery, boolean focused, int lineNumber, int highlightState) {
      // Contained files are drawn 6 pixels further right to show nesting.
      if (this.child) {
         x = (short)(x + 6);
      }

      if (focused) {
         this.sprite.draw(g, x, y);
      }

      // When focused, the text starts after the icon plus a 2-pixel gap; otherwise it starts at x
      // with no icon space.
      return focused ? PlayerCommandHandler.drawText(g, this, metrics, this.font, (short)(x + this.sprite.getWidth() + 2), y, this.wrapWidth, selectionStart, selectionEnd, highlightRegex, justify, searchQuery, lineNumber, highlightState, null, 0) : PlayerCommandHandler.drawText(g, this, metrics, this.font, x, y, this.wrapWidth, selectionStart, selectionEnd, highlightRegex, justify, searchQuery, lineNumber, highlightState);
   }

   public final short[] layout(short[] offset, TextPager pager) {
      // Reserves the icon width plus a 2-pixel gap on the current line before the label is
      // wrapped.
      offset[0] = (short)(offset[0] + (this.sprite.getWidth() + 2));
      return PlayerCommandHandler.wrapText(pager, this, this.getText(), offset, this.font, this.wrapWidth, false);
   }

   public final void select(short x, short y) {
      // A local attachment opens itself; a remote one gets a popup menu whose entries depend on
      // the type code.
      if (this.isLocal) {
         this.attachment.display(this.document.getScreen());
      } else {
         String[] options;
         if ("2".equals(this.type) || "3".equals(this.type)) {
            options = new String[]{Localizer.findKey("AS_IMAGE"), Localizer.findKey("AS_TEXT"), Localizer.findKey("SAVE_AS")};
         } else if (!"4".equals(this.type) && !"10".equals(this.type)) {
            if ("1".equals(this.type)) {
               options = new String[]{Localizer.findKey("AS_TEXT"), Localizer.findKey("SAVE_AS")};
            } else if ("5".equals(this.type)) {
               options = new String[]{Localizer.findKey("PLAY_VIDEO"), Localizer.findKey("SAVE_AS")};
            } else if ("11".equals(this.type) || "12".equals(this.type)) {
               options = new String[]{Localizer.findKey("PLAY_AUDIO"), Localizer.findKey("SAVE_AS")};
            } else if ("0".equals(this.type)) {
               options = new String[]{Localizer.findKey("VIEW_IMAGE"), Localizer.findKey("SAVE_AS")};
            } else if (!"6".equals(this.type) && !"7".equals(this.type)) {
               options = new String[]{Localizer.findKey("AS_TEXT"), Localizer.findKey("SAVE_AS")};
            } else {
               // compressOpen picks between the open and close archive labels.
               options = new String[]{Localizer.findKey(this.compressOpen ? "OPEN_COMPRESS" : "CLOSE_COMPRESS"), Localizer.findKey("SAVE_AS")};
            }
         } else {
            options = new String[]{Localizer.findKey("AS_IMAGE"), Localizer.findKey("SAVE_AS")};
         }

         // The screen is cast to ComposeScreen to take the message id for ActionHandler, so select
         // needs that screen type for remote items.
         this.menu = new OptionList(x, y, this.document.getScreen(), options, new ActionHandler(this, this.document.getScreen(), ((ComposeScreen) this.document.getScreen()).getMessage().id));
         this.document.getScreen().showDialog(this.menu, false);
      }
   }

   /**
    * Does nothing unless isVoiceMail holds; the audio player is updated after either playback
    * path.
    */
   public final void playVoiceMail(ScreenManager display, String uid) {
      if (this.isVoiceMail()) {
         if (this.isLocal) {
            this.attachment.display(display);
         } else {
            (new ActionHandler(this, display, uid)).playAudio("audio/amr");
         }

         AudioPlayer.getInstance().update();
      }

   }

   /**
    * typeCode never yields "11", so only items parsed from a tag carrying type "11" can count as
    * voice mail.
    */
   public final boolean isVoiceMail() {
      return "11".equals(this.type) && this.name.startsWith("VoiceMail") ? true : false;
   }

   public final int indexOf(String str, int offset, boolean matchCase, boolean fullWords) {
      return fullWords ? StringUtils.indexOfWord(this.label, str, offset, matchCase) : StringUtils.indexOf(this.label, str, offset, matchCase);
   }

   public final int offsetAt(short x, int offset, int modifiers) {
      // The icon offset is removed from x only on the first line, where the icon is drawn.
      return PlayerCommandHandler.findBreakIndex(this.label, this.font, (short)(x - this.iconOffset(offset)), offset, modifiers);
   }

   public final short getWidth(int start, int end) {
      return (short)(this.iconOffset(start) + PlayerCommandHandler.measureWidth(this.label, this.font, start, end));
   }

   public final int getIconWidth(boolean metrics) {
      if (metrics) {
         int progress = this.sprite.getWidth() + 2;
         if (this.child) {
            progress += 6;
         }

         return progress;
      } else {
         return 0;
      }
   }

   /**
    * Returns an empty text run, so an attachment is never split across components.
    */
   public final Component split(int remainingSize) {
      return new TextRun2("", this.font, this.wrapWidth, this.indent, false);
   }

   public final void insert(String text, int index) {
   }

   public final void append(Component next) {
   }

   public final int getOffset(int position) {
      return 0;
   }

   /**
    * Walks children by index up to children.capacity(), appending each contained file's tag after
    * this one.
    */
   public final void writeTo(StringBuffer buffer) {
      this.appendHeader(buffer);
      if (this.children != null) {
         int childCount = this.children.capacity();

         for(int j = 0; j < childCount; ++j) {
            ((AttachmentItem)this.children.get(j)).appendHeader(buffer);
         }
      }

   }

   /**
    * start and charOffset are not used; the whole tag is always written.
    */
   public final void writeRange(StringBuffer buffer, int start, int charOffset) {
      this.appendAttachTag(buffer);
      if (this.children != null) {
         int childCount = this.children.capacity();

         for(int j = 0; j < childCount; ++j) {
            ((AttachmentItem)this.children.get(j)).appendHeader(buffer);
         }
      }

   }

   public final String getWordBefore(int beginCol) {
      return "";
   }

   /**
    * Clearing name makes isEmpty return true while label still holds the old text; the returned
    * count is that label's length.
    */
   public final int cut(int f, int offset) {
      int oldLength = this.label.length();
      this.name = null;
      return oldLength;
   }

   public final void commit() {
   }

   /**
    * The copy is plain text holding the label, with no attachment data.
    */
   public final Component copy() {
      return new TextRun2(this.label, this.font, this.wrapWidth, this.indent, false);
   }

   public final boolean isEmpty() {
      return this.name != null && this.name.length() != 0 ? false : true;
   }

   public final boolean canMerge(Component component) {
      return false;
   }

   public final boolean isVisible() {
      return true;
   }

   public final void setFont(TextFont selectionStart) {
      this.font = selectionStart;
   }

   public final void setCursor(int charOffset) {
   }

   /**
    * Reads the local attachment's size again: a voice mail is attached before it is recorded.
    */
   public final void refresh() {
      // Needs attachment and paragraph to be set, as the local-source constructor does;
      // updatePager lets the paragraph lay out the new label length.
      this.size = String.valueOf(this.attachment.getSize());
      this.label = this.buildLabel();
      this.paragraph.updatePager();
   }

   private void appendHeader(StringBuffer buffer) {
      // fails when the name has already been cleared
      this.name.length();
      this.appendAttachTag(buffer);
   }

   /**
    * Attributes are written as id, name, size, type, mimetype, then optional child and local, each
    * closing quote written before the next attribute; parseAttach depends on exactly this order
    * and spacing.
    */
   private void appendAttachTag(StringBuffer buffer) {
      String uri = this.name;
      buffer.append("<attach id=\"");
      buffer.append(this.attachId);
      buffer.append("\" ");
      buffer.append("name=\"");
      buffer.append(uri);
      buffer.append("\" ");
      buffer.append("size=\"");
      buffer.append(this.size);
      buffer.append("\" ");
      buffer.append("type=\"");
      buffer.append(this.type);
      buffer.append("\" ");
      buffer.append("mimetype=\"");
      buffer.append(this.mimeType);
      if (this.child) {
         buffer.append("\" ");
         buffer.append("child=\"");
         buffer.append('1');
      }

      if (this.isLocal) {
         buffer.append("\" ");
         buffer.append("local=\"");
         buffer.append("true");
      }

      buffer.append("\">");
   }

   private short iconOffset(int lineNumber) {
      short sx = 0;
      if (lineNumber == 0) {
         sx = (short)(this.sprite.getWidth() + 2);
         if (this.child) {
            sx = (short)(sx + 6);
         }
      }

      return sx;
   }

   /**
    * For example, name "a.zip" with 3 children gives "a.zip [3 FILES] " followed by the formatted
    * size in parentheses.
    */
   private String buildLabel() {
      StringBuffer sb = new StringBuffer(this.name.length() + 10);
      sb.append(this.name);
      if (this.isArchive() && this.children != null) {
         sb.append(" [");
         sb.append(this.children.capacity());
         sb.append(" ");
         sb.append(Localizer.findKey("FILES"));
         sb.append("] ");
      }

      // "-1" marks an unknown size and is left out. Any other value must parse as an int or
      // parseInt throws; e.g. "2048" is passed to TimeFormat.formatSize as 2048.
      if (!"-1".equals(this.size)) {
         sb.append(" (");
         sb.append(TimeFormat.formatSize((long)Integer.parseInt(this.size)));
         sb.append(")");
      }

      return sb.toString();
   }

   /**
    * Reads fixed positions rather than attribute names: after each closing quote it skips the 8
    * characters of `" name="`, `" size="` or `" type="`. For `<attach id="a" name="b.zip" size="5"
    * type="7">` at start 0, idEnd is 13, nameEnd 26, sizeEnd 35 and typeEnd 44, giving id "a",
    * name "b.zip", size "5", type "7" and length 46.
    */
   private static AttachmentItem parseAttach(String content, int start, TextFont font0, short wrapWidth, short indent, ListStore items0, TextDocument d, Paragraph p) {
      String attributes = "<attach id=\"";
      String childAttributes = "child=\"";
      String localAttributes = "local=\"";
      String mimeTypeAttribute = "mimetype=\"";
      boolean child = false;
      boolean local = false;
      String mimeType = "examplesoft/unknown";
      String id = null;
      String name = null;
      String size = null;
      String type = null;
      int sx = start + attributes.length();
      int idEnd = content.indexOf(34, sx);
      sx = idEnd + 8;
      int nameEnd = content.indexOf(34, sx);
      sx = nameEnd + 8;
      int sizeEnd = content.indexOf(34, sx);
      sx = sizeEnd + 8;
      // Searching from sx + 1 skips the first character of the type value.
      int typeEnd = content.indexOf(34, sx + 1);
      sx = typeEnd;
      int mimeTypeIndex;
      // mimetype is read only when it begins exactly two characters after the type's closing
      // quote; otherwise the default mimetype is kept.
      if ((mimeTypeIndex = content.indexOf(mimeTypeAttribute, typeEnd)) == typeEnd + 2) {
         sx = mimeTypeIndex + mimeTypeAttribute.length();
         int mimeTypeEnd = content.indexOf(34, sx);
         mimeType = content.substring(sx, mimeTypeEnd);
         sx = Math.max(typeEnd, mimeTypeEnd);
      }

      int childIndex;
      // child and local are each recognised only when they begin two characters after the previous
      // attribute's closing quote, so they must appear in the order appendAttachTag writes.
      if ((childIndex = content.indexOf(childAttributes, typeEnd)) == sx + 2) {
         sx = childIndex + childAttributes.length();
         int childEnd = content.indexOf(34, sx);
         child = "1".equals(content.substring(sx, childEnd));
         sx = Math.max(sx, childEnd);
      }

      int localIndex;
      if ((localIndex = content.indexOf(localAttributes, typeEnd)) == sx + 2) {
         sx = localIndex + localAttributes.length();
         int localEnd = content.indexOf(34, sx);
         local = "true".equals(content.substring(sx, localEnd));
         sx = Math.max(sx, localEnd);
      }

      id = content.substring(start + attributes.length(), idEnd);
      name = content.substring(idEnd + 8, nameEnd);
      size = content.substring(nameEnd + 8, sizeEnd);
      type = content.substring(sizeEnd + 8, typeEnd);
      int tagEnd;
      // Returns null when no '>' follows the last attribute read; otherwise the length covers the
      // tag from start through '>'.
      return (tagEnd = content.indexOf(">", sx + 1)) != -1 ? new AttachmentItem(id, name, size, type, mimeType, child, local, font0, wrapWidth, indent, items0, tagEnd - start + 1, d, p) : null;
   }
}
