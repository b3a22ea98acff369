/*
 * Writes a list file that names coefficient files per sample-rate group, runs
 * ImportCoefficients.main, and reads the output back big-endian with DataInputStream. The tests
 * check the header of group entries and block pointers and each block's layout. They also check
 * that an empty group gets zero stages and that a malformed coefficient line raises IOException.
 */
package ca.syberia.build.parse;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportCoefficientsTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Writes a text file into the temporary root, where the list file names its coefficient files
	 * by bare name.
	 */
	private void write(String name, String text) throws Exception
	{
		Files.write(new File(m_tmp.getRoot(), name).toPath(), text.getBytes());
	}

	@Test
	public void packsCoefficientFilesBehindHeaderOfStagePointers() throws Exception
	{
		// Three file entries in total: a.txt and b.txt under 48000, and a.txt again under 16000.
		write("list.txt", "[PROPERTIES]\nNoFiles=3\nSampleRateGroups=2\n\n[FILES]\n[48000]\na.txt\nb.txt\n[16000]\na.txt\n");
		String coefficients = "Fs = 48000\nDec = 2\nWp = 0.1\nWs = 0.2\nRp = 0.5\nRs = 60\nN = 2\n0.25,\n-0.5,\n";
		write("a.txt", coefficients);
		// b.txt has N = 1 and a single coefficient, so its block is one entry shorter than
		// a.txt's.
		write("b.txt", coefficients.replace("N = 2", "N = 1").replace("-0.5,\n", ""));
		File out = new File(m_tmp.getRoot(), "out.bin");

		ImportCoefficients.main(new String[] { new File(m_tmp.getRoot(), "list.txt").getPath(), out.getPath() });

		DataInputStream in = new DataInputStream(new FileInputStream(out));
		// header: 3 files + 3 entries for each of 2 groups = 9 entries of 4 bytes
		int[] header = { 48000, 0, 2, 36, 76, 16000, 0, 1, 112 };
		// Each group is rate, 0, stage count, then one pointer per stage. Blocks start at byte 36;
		// a.txt takes 10 entries (40 bytes), giving 76; b.txt takes 9 (36 bytes), giving 112,
		// where a.txt is stored again for the 16000 group.
		for (int entry : header)
			assertEquals(entry, in.readInt());
		// first block: placeholder, N, Fs, Dec, Wp, Ws, Rp, Rs, coefficients
		assertEquals(0, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals(48000, in.readInt());
		assertEquals(2, in.readInt());
		// Wp, Ws, Rp and Rs come first, then the N coefficients; exact comparison works because
		// both sides are the same float parse of the text.
		float[] floats = { 0.1f, 0.2f, 0.5f, 60f, 0.25f, -0.5f };
		for (float f : floats)
			assertEquals(f, in.readFloat(), 0f);
		in.close();
		// blocks of 10, 9 and 10 entries
		assertEquals(36 + 29 * 4, out.length());
	}

	@Test
	public void emptyGroupKeepsZeroStagesAndNextGroupGetsItsOwnCount() throws Exception
	{
		// The 8000 group names no file, so its entry is just 8000, 0, 0 with no pointers. The
		// header is then 7 entries (28 bytes), and the only block starts at 28.
		write("list.txt", "[PROPERTIES]\nNoFiles=1\nSampleRateGroups=2\n[FILES]\n[8000]\n[16000]\na.txt\n");
		write("a.txt", "Fs = 8000\nDec = 1\nWp = 0.1\nWs = 0.2\nRp = 0.5\nRs = 60\nN = 1\n0.25\n");
		File out = new File(m_tmp.getRoot(), "out.bin");
		ImportCoefficients.main(new String[] { new File(m_tmp.getRoot(), "list.txt").getPath(), out.getPath() });

		DataInputStream in = new DataInputStream(new FileInputStream(out));
		for (int entry : new int[] { 8000, 0, 0, 16000, 0, 1, 28 })
			assertEquals(entry, in.readInt());
		in.close();
	}

	@Test(expected = IOException.class)
	public void coefficientFileWithoutEqualsSignFailsTheRun() throws Exception
	{
		write("list.txt", "[PROPERTIES]\nNoFiles=1\nSampleRateGroups=1\n[FILES]\n[8000]\na.txt\n");
		// "Rs 60" lacks the equals sign, which must abort the whole run with IOException.
		write("a.txt", "Fs = 8000\nDec = 1\nWp = 0.1\nWs = 0.2\nRp = 0.5\nRs 60\nN = 1\n0.25\n");
		ImportCoefficients.main(new String[] { new File(m_tmp.getRoot(), "list.txt").getPath(), new File(m_tmp.getRoot(), "out.bin").getPath() });
	}
}
