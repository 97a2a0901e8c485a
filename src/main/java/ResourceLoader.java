import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources by id: images from /r/<id>.png, other data
 * (sprite definitions, level data, music) from /r/<id>, and texts from
 * /texts.txt, where line n is text n.
 */
public class ResourceLoader
{
	private static String[] texts;

	/** The image, or null when there is none with this id. */
	public static Image loadImage(int id)
	{
		try
		{
			return Image.createImage("/r/" + id + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The bytes of the resource, or null when there is none with this id. */
	public static byte[] loadBytes(int id)
	{
		return read("/r/" + id);
	}

	/** A stream over the resource, or null when there is none with this id. */
	public static DataInputStream openData(int id)
	{
		byte[] data = loadBytes(id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** The text, or an empty one when there is none with this id. */
	public static String getText(int id)
	{
		if (texts == null)
		{
			Vector lines = new Vector();
			try
			{
				String all = new String(read("/texts.txt"), "UTF-8");
				int start = 0;
				for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1)
				{
					lines.addElement(all.substring(start, end));
				}
				lines.addElement(all.substring(start));
			}
			catch (Exception e)
			{
			}
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/** The text with its placeholders in braces filled in order by args. */
	public static String getText(int id, String[] args)
	{
		String text = getText(id);
		StringBuffer out = new StringBuffer();
		int start = 0;
		for (int arg = 0, open; arg < args.length && (open = text.indexOf('{', start)) >= 0; arg++)
		{
			int close = text.indexOf('}', open);
			if (close < 0)
			{
				break;
			}
			out.append(text.substring(start, open)).append(args[arg]);
			start = close + 1;
		}
		return out.append(text.substring(start)).toString();
	}

	private static byte[] read(String name)
	{
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		if (in == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;)
			{
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
