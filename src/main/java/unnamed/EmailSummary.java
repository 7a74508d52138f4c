package unnamed;

public final class EmailSummary {
   public String from = null;
   public String subject = null;
   public String body = null;

   public EmailSummary(String from, String subject, String body) {
      this.from = normalizeFrom(from);
      this.subject = subject;
      this.body = body;
   }

   public final String toString() {
      return "from: " + this.from + "\n subject: " + this.subject + "\n body: " + this.body;
   }

   private static String normalizeFrom(String from) {
      String result = "";
      Tokenizer tokenizer = new Tokenizer(from, ' ');

      while(tokenizer.hasMore()) {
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
