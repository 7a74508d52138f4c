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
      SoundPlayer.close();
      this.form.refresh();
   }

   public final void onPlay(String track) {
      if(track.equals(this.currentTrack)) {
         SoundPlayer.close();
         this.currentTrack = null;
      } else {
         SoundPlayer.play(track, -1);
         this.currentTrack = track;
      }
   }

   /**
    * Stores the name, stops playback, and shows the new label in the page's focusable item 2,
    * which must be a TextElement sized to the label width.
    */
   public final void onError(String name) {
      this.form.ringtone = name;
      SoundPlayer.close();
      String label = this.form.shortenRingtoneName(this.form.ringtone);
      ((TextElement)this.form.page.getItem(2)).text = label;
      ((TextElement)this.form.page.getItem(2)).setWidth((short)MailSettingsForm.pickFont().stringWidth(label));
      this.form.refresh();
   }
}
