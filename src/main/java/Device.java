import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * The phone's side of the game: the states it keeps while it runs, the record
 * stores that saved games live in, the status alert and the settings.
 */
public class Device
{
	/** Settings from the MIDlet's properties, off unless they say "true". */
	public static boolean online;

	public static boolean scoresEnabled;

	/** Set when the menu's picture must be painted again. */
	public static boolean repaintRequested;

	/** 3: sound (0 on); 9: 1 when the player chose to continue; 10: 1 when there is no game to continue. */
	private static int[] states = new int[11];

	/** The record store being written, or null. */
	private static String store;

	private static ByteArrayOutputStream written;

	public static int getState(int n)
	{
		return states[n];
	}

	public static void setState(int n, int value)
	{
		states[n] = value;
	}

	/** Reads the record of the store; a store that does not exist reads as empty. */
	public static DataInputStream openInput(String name)
	{
		byte[] data = new byte[0];
		try
		{
			RecordStore records = RecordStore.openRecordStore(name, false);
			data = records.getRecord(1);
			records.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		store = null;
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Writes the record of the store, kept when closeStream is called. */
	public static DataOutputStream openOutput(String name)
	{
		store = name;
		written = new ByteArrayOutputStream();
		return new DataOutputStream(written);
	}

	public static void closeStream()
	{
		if (store == null)
		{
			return;
		}
		try
		{
			RecordStore records = RecordStore.openRecordStore(store, true);
			byte[] data = written.toByteArray();
			if (records.getNumRecords() == 0)
			{
				records.addRecord(data, 0, data.length);
			}
			else
			{
				records.setRecord(1, data, 0, data.length);
			}
			records.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		store = null;
	}

	/** Shows Status.text in an alert (kind 6: the online status); the canvas comes back when it is dismissed. */
	public static void showAlert(int kind)
	{
		GameMIDlet midlet = GameMIDlet.getInstance();
		Alert alert = new Alert(null, Status.text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(midlet);
		midlet.canvas.showDisplay(false);
		Display.getDisplay(midlet).setCurrent(alert);
	}
}
