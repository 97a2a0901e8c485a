/*
 * Exercises the score tables and the record-store streams after the game is started once. A table
 * keeps its five best entries, highest first. An unused table reads zeros, and a store that does
 * not exist reads as end of stream. Written data reaches the store only when the stream is closed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoresTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void theBestFiveAreKeptHighestFirst()
	{
		// Seven score and id pairs: 100 and 50 fall out, and column 1 lists each kept score's id
		// in the same order.
		int[][] entries = { { 300, 1 }, { 100, 2 }, { 500, 3 }, { 200, 4 }, { 400, 5 }, { 50, 6 }, { 600, 7 } };
		for (int[] entry : entries)
		{
			Scores.submit(7, entry, "");
		}
		assertArrayEquals(new int[] { 600, 500, 400, 300, 200 }, Scores.getScores(7, 0));
		assertArrayEquals(new int[] { 7, 3, 5, 1, 4 }, Scores.getScores(7, 1));
	}

	@Test
	public void anEmptyTableReadsAsZeros()
	{
		assertEquals(0, Scores.getScores(8, 0)[0]);
	}

	@Test(expected = EOFException.class)
	public void aStoreThatDoesNotExistReadsEmpty() throws Exception
	{
		Device.openInput("none").readInt();
	}

	@Test
	public void aRecordIsKeptWhenTheStreamCloses() throws Exception
	{
		DataOutputStream out = Device.openOutput("kept");
		out.writeInt(5);
		// Nothing is readable before closeStream; a second openOutput on the same name and then a
		// close keep only the 6.
		assertEquals(0, Device.openInput("kept").available());
		out = Device.openOutput("kept");
		out.writeInt(6);
		Device.closeStream();
		assertEquals(6, Device.openInput("kept").readInt());
	}
}
