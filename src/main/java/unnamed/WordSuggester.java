package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Suggests whole words from a typed prefix. The table maps each stored prefix to a comma-separated
 * list of word endings, and one shared instance is kept in static fields.
 */
public final class WordSuggester
{
  private ByteKeyTable table;
  private int          maxResults;
  private int          prefixLength;
  private String       fromChars;
  private String       toChars;
  
  private static WordSuggester instance  = null;
  private static String        dataPath  = null;
  private static String        dataLang  = null;
  
  private static boolean canOpenResource(String path) {
    try {
      // Reads one byte to prove the resource exists. A missing resource gives a null stream, so
      // the read throws and the catch turns any failure into false.
      InputStream in = path.getClass().getResourceAsStream(path);
      try { in.read(); } finally { in.close(); }
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
  
  /** Stores the path and language of the global word suggester and loads it at once if the resource can be opened */
  public static void configure(String path, String lang) {
    // Loads at once only when both values are given and the resource opens. The values are stored
    // either way, so getInstance can try again later.
    if (path != null && lang != null) {
      if (canOpenResource(path)) {
        WordSuggester loaded = new WordSuggester(path, lang);
        if (loaded.table != null) {
          instance = loaded;
        }
      } 
    }
    dataPath = path;
    dataLang = lang;
  }
  
  /** Returns the global suggester, loading it from the path and language set by #configure(String,String) if needed
    * @return null if the suggester cannot be created */
  public static synchronized WordSuggester getInstance() {
    // While no instance exists, every call tries loading again from the stored path and language.
    if (instance == null) {
      if (dataPath != null && dataLang != null) {
        if (canOpenResource(dataPath)) {
          WordSuggester loaded = new WordSuggester(dataPath, dataLang);
          if (loaded.table != null) {
            instance = loaded;
          }
        }
      }
    }
    return instance;
  }
  
  /** Forces reload of suggester data on next use */
  public static void reset() {
    instance = null;
  }
  
  
  /**
   * loads suggester data from the specified datafile 
   * @param path - the path to the resource  
   */
  private WordSuggester(String path, String lang) {
    // The data is line based. Line 1 is the prefix length, line 2 is the result limit, line 3 is
    // the fuzzy char map, and every further line is an entry. Exceptions are printed and not
    // rethrown, so the constructor always completes.
    if (path != null) {
      LineReader rd = null;
      
      try {
        rd = new LineReader(path,lang);
        
        // read first line as prefix length
        prefixLength = Integer.parseInt(rd.readLine());
        
        // second line is maximum number of suggestions
        maxResults = ScreenUtil2.toCount(Integer.parseInt(rd.readLine()));
        
        // third line is a selection of chars that should be handled by fuzzy algorithm.
        // first part of the line serves as a list of source chars, the second part
        // a list of target chars to which those sources map to
        String line = rd.readLine();
        // Chars pair up by position on either side of the first '|'. For example, "ab|xy" maps a
        // to x and b to y. With no '|' there is no mapping at all.
        int index = line.indexOf('|');
        if (index == -1) {
          fromChars = toChars = "";
        } else {
          fromChars = line.substring(0, index);
          toChars = line.substring(index + 1);
        }
        
        // The table is read last because loadTable consumes the rest of the reader.
        table = loadTable(rd);
      } catch (Exception e) {
        e.printStackTrace();
      } finally { if (rd!=null){ try{rd.input.close();}catch(Exception f){} } }
    }
  }
  
  /** creates an empty suggester with prefix length of one and specified maximum number of results */
  public WordSuggester(int maxResults) {
    // With a prefix length of one, every word is stored under its first char.
    prefixLength = 1;
    this.maxResults = maxResults;
    fromChars = toChars = "";
    table = new ByteKeyTable();
  }
  
  /** Returns known words starting with the given prefix, or null if there are none or the prefix is empty or ends with a space */
  public final Vector suggest(String prefix) {
    if (prefix == null) {
      return null;
    }
    
    int prefixLen = prefix.length();
    if (prefixLen == 0) {
      return null;
    }
    // A trailing space is taken as a finished word, so nothing is suggested.
    if (prefix.charAt(prefixLen - 1) == ' ') {
      return null;
    }
    
    // A prefix longer than the key length is split. With prefixLength 2, "hello" looks up key "he"
    // (and its variants) and keeps only endings that match "llo".
    if (prefixLen > prefixLength) {
      Vector variants = generateVariants(prefix.substring(0, prefixLength));
      String suffix = prefix.substring(prefixLength, prefixLen);
      Vector groups = new Vector();
      int varCount = variants.size();
      
      for (int i = 0; i < varCount; i++) {
        byte[] value = (byte[]) table.get(((String) variants.elementAt(i)).getBytes());
        if (value != null) {
          groups.addElement(filterTokens((String) variants.elementAt(i), suffix, value));
        }
      }
      
      return mergeResults(groups);
    } else {
      // Prefixes up to the key length are looked up directly, because addWord also stores keys for
      // every shorter length.
      return suggestDirect(prefix);
    }
  }
  
  /** adds a word to the word suggester */
  final public void addWord(String word) {
    // The word must have at least prefixLength chars, otherwise the substring calls below throw.
    // With prefixLength 3, "table" stores "t"→"able" and "ta"→"ble" with the limit, then
    // "tab"→"le" without one.
    int maxLen = Math.min(word.length(), prefixLength - 1);
    for (int i = 0; i < maxLen; i++) {
      table.putLimited(word.substring(0, i + 1).getBytes(), word.substring(i + 1).getBytes(), maxResults);
    }
    
    // Keys of full prefix length get no limit, because longer prefixes are filtered from them
    // later.
    table.putLimited(word.substring(0, prefixLength).getBytes(), word.substring(prefixLength).getBytes(), Integer.MAX_VALUE);
  }
  
  /** Returns true if the only suggestion for the word is the word itself */
  final public boolean isKnownWord(String word) {
    Vector result = suggest(word);
    // True only for exactly one suggestion equal to the word; a null result gives false.
    return result != null && result.size() == 1 && word.equals(result.firstElement());
  }
  
  /**
   * Returns suggestions from the suggester as a Vector of string words most likely matching this prefix.<br>
   * Returns null if there are no known words starting with the given prefix.
   * @param partialWord prefix not longer than the table's prefix length
   */
  private Vector suggestDirect(String partialWord) {
    Vector variants = generateVariants(partialWord);
    Vector groups = new Vector();
    int varCount = variants.size();
    
    for (int i = 0; i < varCount; i++) {
      byte[] value = (byte[]) table.get(((String) variants.elementAt(i)).getBytes());
      if (value != null) {
        groups.addElement(appendTokens((String) variants.elementAt(i), value));
      }
    }
    
    return mergeResults(groups);
  }
  
  /**
   * creates a list of matching strings by merging a list of matching groups.
   * first half of maxResults (plus one) is taken from the first group, then the other groups are taken in turns, one element each.
   * @param groups
   * @return null if there are no groups
   */
  private Vector mergeResults(Vector groups) {
    final int groupCount = groups.size();
    if (groupCount == 0) {
      return null;
    }
    
    // A single group is returned as is. It is already capped at maxResults by appendTokens or
    // filterTokens.
    if (groupCount == 1) {
      return (Vector) groups.firstElement();
    }
    
    int result = 0;
    Vector results = new Vector(); // final results
    Vector baseGroup = (Vector) groups.elementAt(result); // base group
    // The first group comes from the unmapped prefix. With maxResults 10, up to 6 of its entries
    // come first.
    int maxBase = Math.min(baseGroup.size(), (maxResults >> 1) + 1); // half of the results plus one
    for (int i = 0; i < maxBase; i++) {
      results.addElement(baseGroup.elementAt(i));
    }
    
    // This removes the base group from the caller's vector. After that, each round takes the entry
    // at the same position from every remaining group.
    groups.removeElementAt(result);
    int position = 0;
    boolean exhausted = false;
    
    // Stops at the limit, or after a full round in which no group had an entry left.
    while (results.size() < maxResults && !exhausted) {
      exhausted = true;
      final int groupSize = groups.size();
      for (int group = 0; group < groupSize && results.size() < maxResults; group++) {
        baseGroup = (Vector) groups.elementAt(group);
        if (position < baseGroup.size()) {
          results.addElement(baseGroup.elementAt(position));
          exhausted = false;
        }
      }
      position++;
    }
      
    return results;
  }
  
  /**
   * Turns source text into a Vector of string tokens, each with a source prefix
   */
  private Vector appendTokens(String prefix, byte[] source) {
    Vector tokens = new Vector();
    int[] endIndex = new int[1];
    endIndex[0] = 0;
    int start = 0;
    int size = source.length;
    // Stops once maxResults tokens are collected. An empty token between two commas still adds the
    // bare prefix.
    while (start < size && tokens.size() < maxResults) {
      String token = nextToken(source, start, endIndex);
      if (token != null) {
        StringBuffer prefixed = new StringBuffer();
        prefixed.append(prefix);
        prefixed.append(token);
        token = prefixed.toString();
        tokens.addElement(token);
      }
      // Skips the comma. At the end of the source, endIndex is length-1, so start reaches length
      // and the loop ends.
      start = endIndex[0] + 1;
    }
    
    return tokens;
  }

  /**
   * Turns source text into a Vector of string tokens that match the given pattern
   */
  private Vector filterTokens(String prefix, String partialWord, byte[] source) {
    Vector tokens = new Vector();
    int[] endIndex = new int[1];
    endIndex[0] = 0;
    int start = 0;
    int size = source.length;
    // The limit counts only tokens that match, not tokens scanned.
    while (start < size && tokens.size() < maxResults) {
      String token = nextToken(source, start, endIndex);
      if (token != null) {
        if (matchesPattern(token, partialWord)) {
          StringBuffer prefixed = new StringBuffer();
          prefixed.append(prefix);
          prefixed.append(token);
          token = prefixed.toString();
          tokens.addElement(token);
        }
      }
      start = endIndex[0] + 1;
    }
    
    return tokens;
  }
  
  /**
   * Checks if a token matches a given partial word pattern, taking into account any special char mappings (eg. l=ĺ)
   * @param token
   * @param pattern
   * @return
   */
  private boolean matchesPattern(String token, String pattern) {
    int len = pattern.length();
    // A pattern longer than the token can never match.
    if (len > token.length()) {
      return false;
    }
    
    boolean result = true;
    for (int i = 0; i < len && result; i++) {
      char tokenChar = token.charAt(i);
      char patternChar = pattern.charAt(i);
      // A pattern char that is itself a target must match exactly. Otherwise a target char in the
      // token is mapped back to its source first. With from "l" and to "ĺ", pattern "l" matches
      // "l" or "ĺ", while pattern "ĺ" matches only "ĺ".
      if (toChars.indexOf(patternChar) != -1) { // compare token char with pattern char
        result = (tokenChar == patternChar);
      } else { // compare token char with mapped pattern char
        int fromIndex = toChars.indexOf(tokenChar);
        if (fromIndex != -1) {
          tokenChar = fromChars.charAt(fromIndex); // it has been mapped
        }
        result = (tokenChar == patternChar);
      }
    }
    
    return result;
  }
  
  /**
   * returns the token followed by each variant of it that has one char mapped to its equivalent from the 'from/to' table
   */
  private Vector generateVariants(String token) {
    Vector result = new Vector();
    // The unmapped token comes first, so its group becomes the base group in mergeResults.
    result.addElement(token);
    final int size = token.length();
    for (int pos = 0; pos < size; pos++) {
      char ch = token.charAt(pos);
      int index = fromChars.indexOf(ch);
      // Each variant remaps exactly one position. With from "ae" and to "äé", "ae" yields "ae",
      // "äe" and "aé", but never "äé".
      if (index != -1) { // prepare a version of the token with char at index remapped according to the 'from/to' table
        char other = toChars.charAt(index);
        StringBuffer buf = new StringBuffer();
        buf.append(token.substring(0, pos));
        buf.append(other);
        buf.append(pos < token.length() - 1 ? token.substring(pos + 1) : "");
        result.addElement(buf.toString());
      } // end if
    } // end for
    return result;
  }
  
  /**
   * Returns the next token found in source, starting with startPosition.<br>
   * If startPosition is past the end of source, then endIndex will be set to 0 and null will be returned.<br>
   * Otherwise a string for start until found delimiter char (or end of source) and the endIndex will be set to that index.
   */
  private static String nextToken(byte[] source, int startPosition, int[] endIndex) {
    int end = startPosition;
    int size = source.length;

    boolean gotDelimiter = false;
    while (end < size && !gotDelimiter) {
      gotDelimiter = source[end] == ',';
      if (!gotDelimiter) {
        end++;
      }
    }

    int final_end = gotDelimiter ? end : -1;

    String token = null;
    if (final_end == -1) {
      if (startPosition < source.length) {
        token = decodeToken(source, startPosition, source.length);
        // The last token runs to the end of the source. For "ab,cd", start 0 gives "ab" with end
        // 2, and start 3 gives "cd" with end 4.
        endIndex[0] = source.length - 1;
      } else {
        endIndex[0] = 0;
      }
    } else {
      token = decodeToken(source, startPosition, final_end);
      endIndex[0] = final_end;
    }

    return token;
  }
  
  private static String decodeToken(byte[] source, int start, int end) {
    // Decodes with the platform default charset, which matches the getBytes calls used to build
    // the keys and values.
    return new String(source, start, end - start);
  }
  
  private static ByteKeyTable loadTable(LineReader rd) throws IOException {
    ByteKeyTable dict = new ByteKeyTable();
    String line = null;
    while ((line = rd.readLine()) != null) {
      if (line.length() > 0) {
        // The line is split at the first '|'. Empty lines and lines without '|' are skipped, and a
        // repeated key replaces the earlier value.
        int index = line.indexOf('|');
        if (index != -1) {
          String from = line.substring(0, index);
          String to = line.substring(index + 1);
          dict.put(from.getBytes(), to.getBytes());
        }
      }
    }
    return dict;
  }

}
