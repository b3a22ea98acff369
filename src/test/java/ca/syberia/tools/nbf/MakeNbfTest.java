/*
 * Builds an nbf file from a four-byte input using an inline config, checks its exact bytes, and
 * then checks the limits. A header limit or file limit one short of what is needed must throw
 * IOException and leave no output file.
 */
package ca.syberia.tools.nbf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MakeNbfTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * The config fixes the header formats, an 8-byte header alignment and 0xff padding; only the
	 * two limits vary between calls.
	 */
	private void make(final int maxHeaderSize, final int maxFileSize) throws Exception
	{
		final File input = m_tmp.newFile();
		Files.write(input.toPath(), "data".getBytes());
		new MakeNbf(new MakeNbfConfig()
		{
			public String getInputFilename() { return input.getPath(); }
			public String getOutputFilename() { return new File(m_tmp.getRoot(), "out.nbf").getPath(); }
			public String getBinaryHeader() { return "B%o"; }
			public String getAsciiHeader() { return "%s"; }
			public int getHeaderSizeAlignment() { return 8; }
			public int getMaxHeaderSize() { return maxHeaderSize; }
			public int getMaxFileSize() { return maxFileSize; }
			public byte getPaddingByte() { return (byte) 0xff; }
		}).make();
	}

	@Test
	public void padsHeaderToAlignmentAndRefusesWhatIsTooLong() throws Exception
	{
		make(8, 12);
		// The header's six bytes are padded with two 0xff bytes (-1 as a signed byte) to the
		// 8-byte alignment, and the four data bytes follow, 12 in all.
		byte[] expected = { 'B', 0, 0, 0, 8, '4', -1, -1, 'd', 'a', 't', 'a' };
		assertArrayEquals(expected, Files.readAllBytes(new File(m_tmp.getRoot(), "out.nbf").toPath()));

		// {7, 12} leaves the 8-byte header no room, and {8, 11} leaves the 12-byte file no room.
		// The old output is deleted first so the exists check shows the failed run wrote nothing.
		for (int[] limits : new int[][] { { 7, 12 }, { 8, 11 } })
		{
			new File(m_tmp.getRoot(), "out.nbf").delete();
			try
			{
				make(limits[0], limits[1]);
				fail();
			}
			catch (IOException e)
			{
				assertFalse(new File(m_tmp.getRoot(), "out.nbf").exists());
			}
		}
	}
}
