package ca.syberia.tools.nbf;

/**
 * What MakeNbf makes an NBF file from.
 */
public interface MakeNbfConfig
{
	String getInputFilename();

	/**
	 * The output file holds both headers followed by the input's data, up to the end of the file.
	 */
	String getOutputFilename();

	/**
	 * @return the binary header: plain characters, and %o, %s and %c for the data's offset, size
	 *         and CRC-32, each as a 4-byte big-endian int
	 */
	String getBinaryHeader();

	/**
	 * @return the text header: %d and %t for the UTC date and time, %s for the data's size and %c
	 *         for its CRC-32 in hex
	 */
	String getAsciiHeader();

	int getHeaderSizeAlignment();

	int getMaxHeaderSize();

	int getMaxFileSize();

	byte getPaddingByte();
}
