import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Score tables kept on the phone, each in the record store "score<table>":
 * the best entries, highest first value first.
 */
public class Scores
{
	static final int ENTRIES = 5;

	/** Enters the values ({score, coins} for table 0) when they beat an entry of the table. */
	public static void submit(int table, int[] values, String name)
	{
		int[][] entries = load(table, values.length);
		int place = ENTRIES;
		while (place > 0 && entries[place - 1][0] < values[0])
		{
			place--;
		}
		if (place == ENTRIES)
		{
			return;
		}
		System.arraycopy(entries, place, entries, place + 1, ENTRIES - 1 - place);
		entries[place] = values;
		DataOutputStream out = Device.openOutput("score" + table);
		try
		{
			out.writeByte(values.length);
			for (int i = 0; i < ENTRIES; i++)
			{
				for (int j = 0; j < values.length; j++)
				{
					out.writeInt(entries[i][j]);
				}
			}
			Device.closeStream();
		}
		catch (Exception e)
		{
		}
	}

	/** The given value of each entry of the table, best entry first; 0 where there is none. */
	public static int[] getScores(int table, int value)
	{
		int[][] entries = load(table, value + 1);
		int[] scores = new int[ENTRIES];
		for (int i = 0; i < ENTRIES; i++)
		{
			scores[i] = entries[i][value];
		}
		return scores;
	}

	private static int[][] load(int table, int values)
	{
		int[][] entries = new int[ENTRIES][values];
		DataInputStream in = Device.openInput("score" + table);
		try
		{
			int stored = in.readByte();
			for (int i = 0; i < ENTRIES; i++)
			{
				for (int j = 0; j < stored; j++)
				{
					int v = in.readInt();
					if (j < values)
					{
						entries[i][j] = v;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return entries;
	}
}
