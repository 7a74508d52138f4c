/*
 * Holds metadata for one image resource and loads its bytes on demand into a sprite. load reads
 * the named resource and each dependency through AdManager, then decodes the main bytes. It then
 * applies the static defaultScale if one is set. setScale both rescales this sprite and updates
 * that shared value, so it also governs every later load of any instance.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageResource {
   private String name = null;
   private String[] dependencies = null;
   private String title = null;
   private String path = null;
   private Sprite image = null;
   private String description = null;
   /**
    * Set by getTitle and reported by isTitleRead.
    */
   private boolean titleRead = false;
   /**
    * Target sprite height shared by all instances; -1 keeps the decoded height.
    */
   private static byte defaultScale = -1;

   public ImageResource(String path, String name, String description, String title, String[] dependencies) {
      this.name = name;
      this.dependencies = dependencies;
      this.title = title;
      this.description = description;
      this.path = path;
   }

   public final synchronized Sprite getImage() {
      return this.image;
   }

   private synchronized void setImage(Sprite image) {
      this.image = image;
   }

   public final String getTitle() {
      this.titleRead = true;
      return this.title;
   }

   public static void setDefaultScale(byte scale) {
      defaultScale = scale;
   }

   public final String getPath() {
      return this.path;
   }

   public final boolean isTitleRead() {
      return this.titleRead;
   }

   public final String getDescription() {
      return this.description;
   }

   public final void load() {
      // A null or empty name skips loading and leaves the image as it was.
      if(this.name != null && !"".equals(this.name)) {
         AdManager.reset();
         byte[] data = AdManager.readResource(this.name);
         // Dependency bytes are read, each after an AdManager reset, but not kept; only the main
         // resource's bytes are decoded.
         if(this.dependencies != null) {
            int count = this.dependencies.length;

            for(int index = 0; index < count; ++index) {
               AdManager.reset();
               AdManager.readResource(this.dependencies[index]);
            }
         }

         try {
            this.setImage(new ImageWrapper(Image.createImage(data, 0, data.length)));
            if(defaultScale != -1) {
               this.setScale(defaultScale);
            }

         } catch (Exception e) {
            // Any failure while decoding or scaling becomes coded exception 61, without the
            // original cause.
            throw new CodedException((byte)61);
         }
      }
   }

   public final void setScale(byte scale) {
      // Nothing is rescaled when there is no image, the height already equals scale, or scale is
      // -1.
      if(this.image != null && this.image.getHeight2() != scale && scale != -1) {
         // Keeps the aspect ratio in integer math: a 40x20 sprite scaled to height 30 gets width
         // 40 + 40*10/20 = 60.
         int width = this.image.getWidth() + this.image.getWidth() * (scale - this.image.getHeight2()) / this.image.getHeight2();
         this.image = Screen.scaleSprite(this.image, width, scale);
      }

      // Stored even when nothing was rescaled, so later loads of every instance use this height;
      // -1 turns it off.
      defaultScale = scale;
   }
}
