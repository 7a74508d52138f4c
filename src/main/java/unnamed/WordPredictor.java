/*
 * Suggests word completions from a dictionary keyed by prefix bytes, where each value is a list of
 * word tails separated by byte 44. The loading constructor reads, line by line, the prefix length,
 * the suggestion limit, a header of substitute and special characters, and then key-value entries.
 * complete looks up the input plus variants with one substitute character swapped for its special
 * counterpart. It collects tails for each variant and merges the lists in filterResults. load sets
 * the shared instance and reset clears it.
 */
package unnamed;

import java.util.Vector;

public final class WordPredictor {
   private ByteHashMap dictionary;
   /**
    * Caps each collected list and the merged result; the loaded value is passed through
    * Screen.limitToRows.
    */
   private int maxSuggestions;
   /**
    * Number of leading characters used as the dictionary key for inputs longer than it.
    */
   private int prefixLength;
   /**
    * substitutes and specialChars are parallel: index k of one corresponds to index k of the
    * other. Both are empty when the header has no separator.
    */
   private String substitutes;
   private String specialChars;
   private static WordPredictor instance = null;

   private WordPredictor(String data) {
      Tokenizer tokenizer = new Tokenizer(data, "\n");
      this.prefixLength = Integer.parseInt(tokenizer.nextToken());
      this.maxSuggestions = Screen.limitToRows(Integer.parseInt(tokenizer.nextToken()));
      String header = tokenizer.nextToken();
      int indexOf;
      if ((indexOf = header.indexOf(124)) == -1) {
         this.substitutes = "";
         this.specialChars = "";
      } else {
         this.substitutes = header.substring(0, indexOf);
         this.specialChars = header.substring(indexOf + 1);
      }

      this.dictionary = readDictionary(tokenizer);
   }

   public WordPredictor(int maxSuggestions) {
      this.prefixLength = 1;
      this.maxSuggestions = maxSuggestions;
      this.substitutes = "";
      this.specialChars = "";
      this.dictionary = new ByteHashMap();
   }

   /**
    * Returns null until load has run, and again after reset.
    */
   public static synchronized WordPredictor getInstance() {
      return instance;
   }

   public static void reset() {
      instance = null;
   }

   public static void load(String data) {
      instance = new WordPredictor(data);
   }

   /**
    * Returns null for null input, empty input, input ending in a space, or when no variant key is
    * found. Example with prefixLength 2 and input hel: the key is he and the rest is l. A stored
    * tail llo matches l, so hello is produced.
    */
   public final Vector complete(String input) {
      if (input == null) {
         return null;
      } else {
         int length;
         if ((length = input.length()) != 0 && input.charAt(length - 1) != ' ') {
            if (length > this.prefixLength) {
               Vector variants = this.substituteVariants(input.substring(0, this.prefixLength));
               String rest = input.substring(this.prefixLength, length);
               Vector results = new Vector();
               int size = variants.size();

               for(int j = 0; j < size; ++j) {
                  String variant = (String)variants.elementAt(j);
                  byte[] bytes;
                  if ((bytes = this.dictionary.get(variant.getBytes())) != null) {
                     results.addElement(this.collectMatching((String)variants.elementAt(j), rest, bytes));
                  }
               }

               return this.filterResults(results);
            } else {
               return this.findSuggestions(input);
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Stores the word under each shorter prefix, passing maxSuggestions to put, and under its full
    * key with Integer.MAX_VALUE. Example with prefixLength 3: cat stores c→at, ca→t and cat→''.
    * The word must be at least prefixLength long, or substring throws.
    */
   public final void addWord(String word) {
      int min = Math.min(word.length(), this.prefixLength - 1);

      int i;
      for(i = 0; i < min; ++i) {
         this.dictionary.put(word.substring(0, i + 1).getBytes(), word.substring(i + 1).getBytes(), this.maxSuggestions);
      }

      this.dictionary.put(word.substring(0, this.prefixLength).getBytes(), word.substring(this.prefixLength).getBytes(), Integer.MAX_VALUE);
   }

   /**
    * True only when completion yields exactly one entry and that entry is the word itself.
    */
   public final boolean isExactMatch(String word) {
      Vector vector;
      if ((vector = this.complete(word)) != null && vector.size() == 1 && word.equals(vector.firstElement())) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * For inputs no longer than prefixLength, the whole input is the key. Every stored tail is
    * appended, up to maxSuggestions per variant.
    */
   private Vector findSuggestions(String input) {
      Vector variants = this.substituteVariants(input);
      Vector results = new Vector();
      int size = variants.size();

      for(int i = 0; i < size; ++i) {
         String variant = (String)variants.elementAt(i);
         byte[] bytes;
         if ((bytes = this.dictionary.get(variant.getBytes())) != null) {
            results.addElement(this.collect((String)variants.elementAt(i), bytes));
         }
      }

      return this.filterResults(results);
   }

   /**
    * The first list found supplies up to maxSuggestions/2+1 entries. The remaining lists are then
    * interleaved by position. Example with max 5 and lists [a,b,c,d], [x,y], [z]: the result is
    * a,b,c,x,z. The caller's list Vector loses its first element.
    */
   private Vector filterResults(Vector lists) {
      int size;
      if ((size = lists.size()) == 0) {
         return null;
      } else if (size == 1) {
         return (Vector)lists.firstElement();
      } else {
         Vector result = new Vector();
         Vector first = (Vector)lists.elementAt(0);
         int min = Math.min(first.size(), (this.maxSuggestions >> 1) + 1);

         int i;
         for(i = 0; i < min; ++i) {
            result.addElement(first.elementAt(i));
         }

         lists.removeElementAt(0);

         i = 0;

         // take the i-th entry of each remaining list in turn until full or all lists are exhausted
         int done;
         for(done = 0; result.size() < this.maxSuggestions && done == 0; ++i) {
            done = 1;
            int listCount = lists.size();

            for(int j = 0; j < listCount && result.size() < this.maxSuggestions; ++j) {
               Vector list;
               if (i < (list = (Vector)lists.elementAt(j)).size()) {
                  result.addElement(list.elementAt(i));
                  done = 0;
               }
            }
         }

         return result;
      }
   }

   private Vector collect(String prefix, byte[] bytes) {
      Vector vector = new Vector();
      int[] end;
      (end = new int[1])[0] = 0;
      int length = bytes.length;

      // nextWord leaves the separator position in end[0], so the scan resumes one byte past it.
      for(int i = 0; i < length && vector.size() < this.maxSuggestions; i = end[0] + 1) {
         String word;
         if ((word = nextWord(bytes, i, end)) != null) {
            vector.addElement(prefix + word);
         }
      }

      return vector;
   }

   /**
    * Like collect, but keeps only tails that matches accepts against the typed remainder, so
    * suffix acts as a prefix test on each tail.
    */
   private Vector collectMatching(String prefix, String suffix, byte[] bytes) {
      Vector vector = new Vector();
      int[] end;
      (end = new int[1])[0] = 0;
      int i = 0;
      int length = bytes.length;

      while (i < length && vector.size() < this.maxSuggestions) {
         String word;
         if ((word = nextWord(bytes, i, end)) != null) {
            if (this.matches(word, suffix)) {
               vector.addElement(prefix + word);
            }
            i = end[0] + 1;
         }
      }

      return vector;
   }

   /**
    * A special character in the pattern must match exactly. Otherwise a special character in the
    * word is mapped to its substitute before comparing, so typing the plain character also finds
    * the special one.
    */
   private boolean matches(String word, String pattern) {
      int length;
      if ((length = pattern.length()) > word.length()) {
         return false;
      } else {
         boolean matched = true;

         int i = 0;
         boolean next;
         for(; i < length && matched; matched = next, ++i) {
            char wordChar = word.charAt(i);
            char patternChar = pattern.charAt(i);
            char c = wordChar;
            if (this.specialChars.indexOf(patternChar) != -1) {
               next = c == patternChar;
            } else {
               int indexOf;
               if ((indexOf = this.specialChars.indexOf(c)) != -1) {
                  c = this.substitutes.charAt(indexOf);
               }

               next = c == patternChar;
            }
         }

         return matched;
      }
   }

   /**
    * The input itself comes first, followed by one variant per position holding a substitute
    * character; combinations are not generated. Example with substitutes a and specialChars X: aa
    * yields aa, Xa and aX.
    */
   private Vector substituteVariants(String word) {
      Vector vector;
      (vector = new Vector()).addElement(word);
      int length = word.length();

      for(int i = 0; i < length; ++i) {
         char wordChar = word.charAt(i);
         int indexOf;
         if ((indexOf = this.substitutes.indexOf(wordChar)) != -1) {
            char replacement = this.specialChars.charAt(indexOf);
            vector.addElement(word.substring(0, i) + replacement + (i < word.length() - 1 ? word.substring(i + 1) : ""));
         }
      }

      return vector;
   }

   /**
    * Reads from start up to the next byte 44 or the end. end[0] receives the separator position,
    * or the last index when there is none. Returns null only when start is past the data. Example:
    * ab,cd gives ab with end 2, then cd with end 4.
    */
   private static String nextWord(byte[] bytes, int start, int[] end) {
      String word = null;
      int pos = start;
      boolean found = false;

      while(pos < bytes.length && !found) {
         if (!(found = bytes[pos] == 44)) {
            ++pos;
         }
      }

      int comma;
      if ((comma = found ? pos : -1) == -1) {
         if (start < bytes.length) {
            word = toText(bytes, start, bytes.length);
            end[0] = bytes.length - 1;
         } else {
            end[0] = 0;
         }
      } else {
         word = toText(bytes, start, comma);
         end[0] = comma;
      }

      return word;
   }

   private static String toText(byte[] bytes, int from, int to) {
      // Decodes with the platform default charset, matching the getBytes calls used for keys and
      // values.
      return new String(bytes, from, to - from);
   }

   /**
    * Empty lines and lines without a separator are skipped. The key ends at the first separator,
    * so a value may contain more separators.
    */
   private static ByteHashMap readDictionary(Tokenizer tokenizer) {
      ByteHashMap map = new ByteHashMap();

      while(tokenizer.hasMoreTokens()) {
         String entry = tokenizer.nextToken();
         int indexOf;
         if (entry.length() > 0 && (indexOf = entry.indexOf(124)) != -1) {
            String key = entry.substring(0, indexOf);
            String value = entry.substring(indexOf + 1);
            map.put(key.getBytes(), value.getBytes());
         }
      }

      return map;
   }
}
