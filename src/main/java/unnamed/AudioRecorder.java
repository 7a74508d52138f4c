/*
 * Records AMR audio from the microphone through MMAPI into a caller's OutputStream, keeping one
 * recorder at a time. create finishes any earlier recorder before building a new one.
 * startRecording begins the capture, stopRecording and resumeRecording pause and continue it, and
 * finishRecording commits the data and closes the player and the stream.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class AudioRecorder
{
	private static AudioRecorder instance = null;
	
	private Player player = null;
	private RecordControl recordControl = null;
	private OutputStream output = null;

	
	/**
	 * Synchronized so that two callers cannot both finish the old recorder and replace it.
	 */
	public synchronized static AudioRecorder create(OutputStream output)
	{
		if(instance!=null)
			instance.finishRecording();
		instance = new AudioRecorder(output);
		return instance;
	}
	
	
	private AudioRecorder()
	{
		
		
	}
	
	
	private AudioRecorder(OutputStream output)
	{
		//Constructor para la toma de datos de voz
		try
		{
			String mediaFormat = "capture://audio?encoding=amr";
			player = Manager.createPlayer(mediaFormat);
			// The player must be realized before its RecordControl can be fetched. Any failure
			// during setup becomes CodedException 72.
			player.realize();
			recordControl = (RecordControl) ((Controllable)player).getControl("RecordControl");
			this.output = output;
			recordControl.setRecordStream(output);
		}catch(Exception ex)
		{
			throw new CodedException((byte) 72);
		}
	}

	
	public final void startRecording()
	{
		try
		{
			recordControl.startRecord();
			player.start();
		}catch(Exception ex)
		{
			throw new CodedException((byte) 72);
		}
	}
	
	
	/**
	 * Stops only the record control while the player keeps running, so resumeRecording continues
	 * into the same stream.
	 */
	public final void stopRecording()
	{
		recordControl.stopRecord();
	}
	
	
	public final void resumeRecording()
	{
		recordControl.startRecord();
	}
	
	
	public final void finishRecording()
	{
		try
		{
			// Errors are ignored so that create can always replace an earlier recorder. The
			// player and the stream are closed even when the commit fails.
			recordControl.commit();
		}catch(Exception ex){}
		finally
		{
			player.close();
			try
			{
				output.close();
			}catch(Exception ex){}
		}
	}
	
}
