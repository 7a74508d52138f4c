/*
 * One 28-pixel row in a folder picker's file list, naming a parent link, a folder or a file. Fire
 * on the parent link goes up, and on a name ending in "/" enters that folder. On any other name,
 * fire toggles a sound preview of the browser's currentPath plus the name, and the preview item's
 * playingPath records what is playing. Right enters folders, left goes up, and any exception is
 * passed to ErrorLogger with the picker.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class FileBrowserItem extends Widget
{
	private FolderPickerScreen picker;
	public String name = null;
	public boolean isUp = false;
	private String label;

	public FileBrowserItem(FolderPickerScreen picker, String name)
	{
		super(ScreenUtil.screenWidth, (short) 28, true);
		this.picker = picker;
		this.name = name;
		this.label = name;
		setFont(FontRegistry.getDefaultFont());
	}

	public FileBrowserItem(FolderPickerScreen picker, String name, String label)
	{
		super(ScreenUtil.screenWidth, (short) 28, true);
		this.picker = picker;
		this.name = name;
		this.label = label;
		setFont(FontRegistry.getDefaultFont());
	}

	public FileBrowserItem(FolderPickerScreen picker)
	{
		// The parent link is named "..", so it has no trailing slash; the isUp test comes first in
		// handleKey and takes it before the folder test could.
		this(picker, "..");
		this.isUp = true;
	}

	protected final boolean acceptsKey(int keyCode, int gameAction)
	{
		return false;
	}

	protected final boolean keyPressed(int keyCode, int gameAction)
	{
		return false;
	}

	protected final boolean handleKey(int keyCode, int gameAction)
	{
		boolean processed = false;

		try
		{
			if (gameAction == Canvas.FIRE)
			{
				if (this.isUp)
				{
					this.picker.browser.goUp();
				}
				else if (this.name.endsWith("/"))
				{
					this.picker.browser.enter(this.name);
				}
				else
				{
					FolderPickerScreen folderPicker = this.picker;
					String fullPath = new StringBuffer().append(this.picker.browser.currentPath).
							append(this.name).toString();

					LabeledItem previewItem = folderPicker.previewItem;
					String soundPath = fullPath;
					LabeledItem preview = previewItem;
					
					// A second fire on the file already playing stops it and clears playingPath;
					// any other file starts playing and replaces the recorded path.
					if (soundPath.equals(preview.playingPath))
					{
						SoundPlayer.stop();
						preview.playingPath = null;
					}
					else
					{
						SoundPlayer.play(soundPath, -1);
						preview.playingPath = soundPath;
					}
				}

				processed = true;
			}
			else if (gameAction == Canvas.RIGHT && this.name.endsWith("/"))
			{
				// A right press on a file name matches neither this branch nor the left branch, so
				// it stays unprocessed.
				this.picker.browser.enter(this.name);
				processed = true;
			}
			else if (gameAction == Canvas.LEFT)
			{
				this.picker.browser.goUp();
				processed = true;
			}
		}
		catch (Exception exc)
		{
			ErrorLogger.report(exc, this.picker);
		}

		return processed;
	}

	protected final void paint(OffsetGraphics g)
	{
		if (this.focused)
		{
			g.setColor(0xE7A739);
			g.fillRoundRect(this.x, this.y, this.width - 1, this.height, 14, 20);
		}

		g.setColor(0);
		// Text starts 15 pixels in from x and is cut to width - 3 - x - 15 pixels; at width 240
		// and x 0 that leaves 222.
		this.font.drawString(g, this.font.fitText(this.label, this.width - 3 - this.x - 15),
				(short) (this.x + 15), (short) (this.y + (this.height -
						this.font.getLineHeight() >> 1)));
	}

	/**
	 * Only the width is taken, so the row keeps its 28-pixel height.
	 */
	protected final void setSize(short width, short actualHeight)
	{
		this.width = width;
	}
}
