/*
 * Holds a header's from, subject, body and sortBy strings; the constructor rewrites from by
 * wrapping each space-separated word longer than two characters and lacking "@" in asterisks.
 */
package unnamed;

public final class MailHeader {
   public String from = null;
   public String subject = null;
   public String body = null;
   public String sortBy = null;

   public MailHeader(String from, String subject, String body, String sortBy) {
      this.from = normalizeFrom(from);
      this.subject = subject;
      this.body = body;
      this.sortBy = sortBy;
   }

   public final String toString() {
      return "from: " + this.from + "\n subject: " + this.subject + "\n body: " + this.body;
   }

   private static String normalizeFrom(String from) {
      String result = "";
      Tokenizer tokenizer = new Tokenizer(from, ' ');

      while(tokenizer.hasMoreTokens()) {
         String token;
         if((token = tokenizer.nextToken()) != null && !"".equals(token)) {
            if(token.length() > 2 && token.indexOf("@") == -1) {
               result = result + "*" + token + "* ";
            } else {
               result = result + token + " ";
            }
         }
      }

      return result;
   }
}
