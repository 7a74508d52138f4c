/*
 * Record that carries a table of string pairs. It is serialized after the base RecordEntry fields
 * as a UTF marker, a count, and that many pairs of UTF strings, and it is applied by handing the
 * table to MailClient.setTable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final 
class StringTableRecord extends RecordEntry
{
  private String entries[][];
  
  public final 
  boolean apply( MailClient mc )
  {
    try
    { mc.setTable( entries ); }
    catch (LocalizedException ex)
    { if (ex.code == 63 || ex.code == 62) throw ex;
    }

    return true;
  }
  
  public final 
  void readFrom(DataInputStream in)
  {
    try
    {
      super.readFrom(in);
      // The marker written by writeTo is read and discarded.
      in.readUTF();
      int n = in.readInt();
      entries = new String[ n ][ 2 ];
      for (int i = 0; i < n; ++i) 
      {
        entries[ i ][0] = in.readUTF();
        entries[ i ][1] = in.readUTF();
      } 
    }
    catch (Throwable t)
    { throw sneakyThrow(t); }
  }
  
  public final 
  void writeTo(DataOutputStream out)
  {
    try
    {
      super.writeTo(out);
      out.writeUTF("n");
      out.writeInt( entries.length );
      for (int i = 0; i < entries.length; ++i) 
      {
        out.writeUTF(entries[i][0]);
        out.writeUTF(entries[i][1]);
      } 
    }
    catch (Throwable t)
    { throw sneakyThrow(t); }
  }

  // Rethrows checked stream exceptions without declaring them.
  private static <T extends Throwable> RuntimeException
  sneakyThrow(Throwable thrown) throws T
  { throw (T) thrown; }
}
