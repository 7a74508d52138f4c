/*
 * Callback that calls MessageDialog.closeAll, then pops a screen from the held ScreenManager2 when
 * one was given, and always returns true.
 */
package unnamed;

final class BackAction
implements Callback
{
  private ScreenManager2 screen;

  public
  BackAction(ScreenManager2 screen)
  { this.screen = screen; }
  
  public final boolean
  invoke(Object param)
  { 
    MessageDialog.closeAll();
    if (screen != null) screen.popScreen(false);
    return true;
  }
}
