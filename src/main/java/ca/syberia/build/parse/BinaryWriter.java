package ca.syberia.build.parse;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * <p>
 * Description: This class takes in a List of the coefficients and its parameters
 * and prints it out as a binary file.
 * </p>
 * 
 * 
 */
public class BinaryWriter {
	
	/**The file pointer*/
	private final RandomAccessFile m_file;

    /**
     * The constructor.
     * @param paramAndCoeff	 The List of the filter parameters and coefficients.
     * @param aFile	 	 The pointer to the file to write to.
     * @param headerSize	 Indicates header size.
     * @throws IOException 
     */
	public BinaryWriter(List<Object> paramAndCoeff, RandomAccessFile aFile, int headerSize) throws IOException{
		
		m_file = aFile;
		// The header is reserved only when the file is still empty, so the first data block starts
		// after the header slots and every later block appends at the current pointer.
		if (m_file.length() == 0) {
    		configHeader(headerSize);
        }
		writeData(paramAndCoeff);
	}
	
	/**
	 * Overloaded constructor.
	 * @param aFile The file pointing to the start of the file.
	 * @param list The list of header information.
	 * @throws IOException In the case of any exception while writing to the file.
	 */
	public BinaryWriter(RandomAccessFile aFile, List<Object> list) throws IOException{
		
		m_file = aFile;
		writeHeader(list);
	}
    /**
     * Moves the pointer to the requested index.  This is to exclude the
     * header.
     * @param headerSize The index to which to move the pointer.
     * @throws IOException If there is any exception while setting the file pointer.
     */
   
    private void configHeader(int headerSize) throws IOException {
    	// each header entry is 4 bytes
    	int headerNoOfBytes = headerSize * 4;
    	// With a header of 5 entries the data starts at byte 20, leaving bytes 0 to 19 for the
    	// header written last.
    	m_file.seek(headerNoOfBytes);
    }
    /**
     * Writes the header information to the header.
     * @param list The List of the header information.
     * @throws IOException 
     */
    private void writeHeader(List<Object> list) throws IOException {
    	// The header is written last, once every stage pointer is known, so it must go back to
    	// offset 0.
    	m_file.seek(0);
        writeData(list);
    }
    
    /**
     * Writes each entry of the list to the file.
     * @param list the data to write
     * @throws IOException in the case the data cannot be written to the file.
     */
    void writeData(List<Object> list) throws IOException{
       
            // write the list out
    	    for (Object obj : list) {
                // Every entry takes exactly 4 bytes whatever its type, so list positions times 4
                // give byte offsets.
                if (obj instanceof Float) {
                    m_file.writeFloat(((Float) obj).floatValue());
                }
                else if (obj instanceof Integer) {
                    // writeInt and writeFloat are big-endian, per DataOutput.
                    m_file.writeInt(((Integer) obj).intValue());
                }
                else {
                    // create place holder
                    m_file.write(new byte[4]);
                 }
            }                             
    }
}
