/*
 * Confirmation callback: the YES key exits the application through the Midlet, and any other key
 * closes the layer on the given screen. Keys are matched by reference.
 */
package unnamed;

import com.quasalio.Midlet;

public final class ExitAction implements ResultCallback
{
	private ScreenManager screen;
	
	
	public ExitAction(ScreenManager screen)
	{
		this.screen = screen;
	}
	
	
	public final boolean onResult(Object key)
	{
		if (Localizer.findKey("YES") == key)
			Midlet.getInstance().exitMIDlet();
		else
			screen.onLayerDone();
		return true;
	}
	
}
