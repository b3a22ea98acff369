package ca.syberia.tools.nbf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Makes an NBF file: a header, then the input file's bytes (the data).
 * <ul>
 * <li>The data's size and CRC-32 (java.util.zip.CRC32) are computed first.</li>
 * <li>The file starts with the binary header: its plain characters as ASCII bytes; %o the offset
 * of the data in the file, %s the data's size and %c its CRC-32, each as a 4-byte big-endian
 * int.</li>
 * <li>Then the ASCII header, with %d the date (yyyy-MM-dd) and %t the time (HH:mm:ss) of the make,
 * in UTC, %s the data's size in decimal and %c the CRC-32 as 8 lower-case hex digits.</li>
 * <li>The two headers are padded with the padding byte to a multiple of the header size alignment;
 * a header longer than the maximum header size is an error.</li>
 * <li>Then the data. A file longer than the maximum file size is an error, and then no file is
 * written.</li>
 * </ul>
 */
public class MakeNbf
{
	private final MakeNbfConfig m_config;

	public MakeNbf(MakeNbfConfig config)
	{
		m_config = config;
	}

	public void make() throws IOException
	{
		byte[] data = Files.readAllBytes(new File(m_config.getInputFilename()).toPath());
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		// The cast keeps the CRC's 32 bits. It may turn negative, but %08x and the byte writes
		// below still give the same bits.
		int crc = (int) crc32.getValue();

		// One Date feeds both %d and %t, so the date and time agree.
		Date now = new Date();
		String ascii = m_config.getAsciiHeader()
				.replace("%d", utc("yyyy-MM-dd", now))
				.replace("%t", utc("HH:mm:ss", now))
				.replace("%s", Integer.toString(data.length))
				.replace("%c", String.format("%08x", crc));
		// Characters outside ASCII become '?'.
		byte[] asciiBytes = ascii.getBytes(StandardCharsets.US_ASCII);

		String binary = m_config.getBinaryHeader();
		int binaryLength = binary.length();
		// Each %o, %s or %c is two characters in the template but four bytes in the file, so it
		// adds 2.
		for (int i = binary.indexOf('%'); i >= 0 && i + 1 < binary.length(); i = binary.indexOf('%', i + 2))
		{
			if ("osc".indexOf(binary.charAt(i + 1)) >= 0)
				binaryLength += 2;
		}
		int alignment = m_config.getHeaderSizeAlignment();
		// Rounds up to the alignment, e.g. 37 header bytes with alignment 16 give 48.
		int offset = (binaryLength + asciiBytes.length + alignment - 1) / alignment * alignment;
		// The padded size is checked. The offset also includes the binary header.
		if (offset > m_config.getMaxHeaderSize())
			throw new IOException("Header of " + offset + " bytes is longer than " + m_config.getMaxHeaderSize());
		// Both checks come before anything is written, so an error leaves no output file.
		if (offset + data.length > m_config.getMaxFileSize())
			throw new IOException("File of " + (offset + data.length) + " bytes is longer than " + m_config.getMaxFileSize());

		// Sized to the exact output.
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + data.length);
		for (int i = 0; i < binary.length(); i++)
		{
			char c = binary.charAt(i);
			int code = c == '%' && i + 1 < binary.length() ? "osc".indexOf(binary.charAt(i + 1)) : -1;
			if (code < 0)
			{
				out.write(c);
				continue;
			}
			// The code letter's place in "osc" picks the offset, the size or the CRC.
			int value = new int[] { offset, data.length, crc }[code];
			// write keeps the low 8 bits, so these shifts give the bytes high to low: 0x01020304
			// gives 01 02 03 04.
			out.write(value >>> 24);
			out.write(value >>> 16);
			out.write(value >>> 8);
			out.write(value);
			// Skips the code letter.
			i++;
		}
		out.write(asciiBytes);
		// The ASCII header follows the binary one, and padding fills up to offset, where the data
		// starts.
		while (out.size() < offset)
			out.write(m_config.getPaddingByte());
		out.write(data);
		// The whole file is written in one call, only after every check has passed.
		Files.write(new File(m_config.getOutputFilename()).toPath(), out.toByteArray());
	}

	private static String utc(String pattern, Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
