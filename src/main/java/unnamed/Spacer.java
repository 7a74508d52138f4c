package unnamed;

/**
 * An item that only takes up space, with separate widths for portrait and landscape.
 */
public final class Spacer extends FormItem
{
	private short landscapeWidth;
	
	
	/**
	 * Uses the same width in both orientations.
	 */
	public Spacer(short width, short height)
	{
		this(width, width, height);	
	}
	
	
	public Spacer(short width, short landscapeWidth, short height)
	{
		super(width, height, false);
		this.landscapeWidth = landscapeWidth;
	}
	
	
	public final short getWidth()
	{
		return Screen.isLandscape() ? landscapeWidth : width;
	}
	
	
	protected final void render(GraphicsContext context)
	{
		// void method: the Spacer does not display anything on the screen
	}
	
}
