/*
 * Mutable holder grouping a string key, an arbitrary value and an int tag.
 */
package unnamed;

final class KeyedValue
{
  public  String key;
  public  Object value;
  public  int    tag;
  
  public 
  KeyedValue( String k, Object v, int t)
  { key   = k;
    value = v;
    tag   = t;
  } 
}
