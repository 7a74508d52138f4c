package unnamed;

/**
 * Tracks which track is playing so that a second play of the same track stops it.
 */
public final class FolderHandler implements TextCallback {
   private String currentTrack;
   private final MailSettingsForm form;

   public FolderHandler(MailSettingsForm form) {
      this.form = form;
      this.currentTrack = null;
   }

   public final void onCancel() {
      AudioPlayer.stop();
      this.form.refresh();
   }

   public final void onPlay(String track) {
      if(track.equals(this.currentTrack)) {
         AudioPlayer.stop();
         this.currentTrack = null;
      } else {
         AudioPlayer.play(track, -1);
         this.currentTrack = track;
      }
   }

   /**
    * Stores the name, stops playback, and shows the new label in item 2, which must be a
    * TextElement sized to the label width.
    */
   public final void onError(String name) {
      this.form.folderName = name;
      AudioPlayer.stop();
      String label = this.form.getFolderLabel(this.form.folderName);
      ((TextElement)this.form.itemContainer.getItem(2)).text = label;
      ((TextElement)this.form.itemContainer.getItem(2)).setWidth((short)MailSettingsForm.getFontMetrics().stringWidth(label));
      this.form.refresh();
   }
}
