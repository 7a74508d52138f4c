/*
 * Lists the image attachments taken out of a TextEditor's segments and offers soft keys to capture
 * another image, delete the focused one or confirm. Confirming hands the attachments back to the
 * editor and refreshes the calling screen.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class AttachmentManager extends ScreenManager implements ResultCallback
{
	private ScreenManager caller;
	private TextEditor editor;
	public ItemList3 list;
	private PhotoCaptureScreen capture;
	private Vector attachments;

	
	public AttachmentManager(ScreenManager caller, PhotoCaptureScreen capture, TextEditor editor)
	{
		this.caller = caller;
		this.editor = editor;
		this.capture = capture;
		
		setBackground(5790043);
		
		setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), Localizer.findKey("OK"),new String[]{"CAPTURE","DELETE" },null,this,this));
		
		Vector segments = editor.collectSegments();
		// Stays null when the editor has no segments, and the list is then built from null.
		Vector attachments = null;
		if(segments != null)
		{
			attachments = new Vector();
			for(Enumeration e = segments.elements();e.hasMoreElements();)
			{
				Persistable obj = (Persistable) e.nextElement();
				if(obj instanceof ImageAttachment)
					attachments.addElement(obj);
			}
			// extract all embedded images from the text segments
			ItemSource.removeAll(segments,attachments);
		}

		this.attachments = attachments;
		// The list takes the screen height less 30 pixels.
		list = new ItemList3((short)(Screen.height-30),attachments);
		addItem(list);
	}
	
	public final boolean onResult(Object key)
	{
		// Keys are compared by reference, so they must be the same String objects that Localizer
		// returns.
		if(Localizer.findKey("CAPTURE")==key)
		{
			capture.startCamera();
			return true;
		}
		
		if( Localizer.findKey("DELETE")==key)
		{
			ItemList3 list = this.list;
			// On an empty list, DELETE does nothing instead of removing at an invalid index.
			if(list.items.isEmpty())
				return true;
			list.items.removeElementAt(list.focusIndex);
			list.scrollUp();
			list.scrollDown();
			list.notifyRepaint();
			return true;
		}
		
		if(Localizer.findKey("OK")==key)
		{
			Vector items = list.items;
			// The collected attachments are taken out of the editor first, then every remaining
			// list item is appended.
			editor.copySegmentsTo(attachments);
			for(Enumeration e = items.elements(); e.hasMoreElements();)
				editor.appendAttachment((Persistable) e.nextElement());
			
			caller.refresh();
			return true;
		}
		
		return false;
	}
 
}
