/*
 * Maps byte-array keys to byte-array values by content, using a fixed array of 1013 buckets, each
 * a chain of CommaByteList nodes linked through next. Every public method first calls find, which
 * hashes the key, picks its bucket and walks the chain. find also writes the bucket index and raw
 * hash into a two-slot array, so put and putLimited can add a node to that bucket without hashing
 * again.
 */
package unnamed;

public final class ByteKeyTable {
  
  private CommaByteList[] buckets;
  private int size;
  
  public ByteKeyTable() {
    buckets = new CommaByteList[1013];
  }
  
  public final byte[] get(byte[] key) {
    int[] indices = new int[2];
    CommaByteList found = find(key, indices);
    if (found == null) {
      return null;
    } else {
      return found.valueBytes;
    }
  }
  
  public final void put(byte[] key, byte[] value) {
    int[] indices = new int[2];
    CommaByteList found = find(key, indices);
    if (found == null) {
      // The new node becomes the head of the chain and keeps the old head as its next, so no
      // existing node is moved.
      buckets[indices[0]] = new CommaByteList(indices[1], key, value, buckets[indices[0]]);
      size++;
    } else {
      found.valueBytes = value; // replace the value
    }
  }
  
  public final void putLimited(byte[] key, byte[] value, int limit) {
    int[] indices = new int[2];
    CommaByteList found = find(key, indices);
    if (found == null) {
      buckets[indices[0]] = new CommaByteList(indices[1], key, value, buckets[indices[0]]);
      size++;
    } else {
      // An existing entry is changed only while its count is below limit - 1. A new key is always
      // inserted, whatever the limit.
      if (limit - 1 > found.getCount()) {
        found.replaceValue(value); // replace the value
      }
    }
  }
  
  private CommaByteList find(byte[] key, int[] outputIndices) {
    // prepare hashcode quick
    int hashcode = 17;
    for (int i = 0; i < key.length; i++) {
      hashcode = hashcode * 37 + key[i];
    }
    // Masking the sign bit keeps the index non-negative after the hash overflows: a hash of -5
    // becomes 2147483643 before the modulo.
    outputIndices[0] = (hashcode & 0x7fffffff) % buckets.length;
    outputIndices[1] = hashcode;
    
    // search now
    CommaByteList found = buckets[outputIndices[0]];
    boolean cont = false;
    
    while (found != null && !cont) {
      // The stored hash is a quick filter; arraysEqual then separates keys whose hashes collide.
      cont = (found.hash == hashcode && arraysEqual(found.key, key));
      if (!cont) {
        found = found.next;
      }
    }
    
    return cont ? found : null;
  }
  
  private boolean arraysEqual(byte[] array1, byte[] array2) {
    if (array1.length != array2.length) {
      return false;
    }
    
    boolean result = true;
    for (int i = 0; i < array1.length && result; i++) {
      result = (array1[i] == array2[i]);
    }
    
    return result;
  }
  
}
