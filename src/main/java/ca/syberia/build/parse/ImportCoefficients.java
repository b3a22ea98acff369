package ca.syberia.build.parse;

import ca.syberia.util.SimpleParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description: This class controls the flow of this package and is the back end
 * call. Refer to the methods of this class to find out the flow in this package.
 * </p>
 * 
 * 
 */

public class ImportCoefficients {

    /** The output file */
    private static String s_outputFile;
    /** The file pointer */
	private RandomAccessFile m_file;
    /** The List io for the header information. */
    private List<Object> m_headerList;
    /** Output file created flag */
    private boolean m_outputFileExists = false;
		
	/**
	 * Constructor.
	 * @param inputFileName  The String name of the input file. 
	 */
	public ImportCoefficients(String inputFileName) throws Exception {
		try {
			readFile(inputFileName);
		} catch (Exception e) {
            if (m_file != null) m_file.close();
            System.out.println(e);
            throw e;
		} 
	}
	
	/**
     * Reads the input file, writes the coefficients of each listed file and then the header.
     * @param inputFile the name of the input file
     * @throws Exception if the input cannot be read or the output cannot be written
     */
    private void readFile(String inputFile) throws Exception {
        m_headerList = new ArrayList<Object>();	//temp store for the header info.
        
        int headerSize=0;	
        int filePointer=0;
        String outputSampleRate = "";         
        File aFile =  new File(inputFile);		
        String path=aFile.getParent();	//get the parent directory
        SimpleParser sp = new SimpleParser(inputFile);
        
        if((sp.getHeader()).equals("PROPERTIES")) {
        	// Header size counts 4-byte entries: one per file plus three per sample rate group;
        	// for example 4 files and 2 groups give 10 entries.
        	headerSize = sp.readInt("NoFiles")+sp.readInt("SampleRateGroups")*3; 
            filePointer = headerSize;
		}
         
        //get Files parameters.
        if(sp.getHeader().equals("FILES")){
        	// Each sample rate group adds rate, a placeholder, a stage count of 0, then one
        	// pointer per stage file.
        	while(sp.isNextLineHeader()) {
                int noOfStages=0;
                outputSampleRate = sp.peekLabel();
                m_headerList.add(new Integer(outputSampleRate));
    			m_headerList.add(new byte[4]);	//place holder for the pointer
                m_headerList.add(new Integer(noOfStages));

            sp.getLine();
                									
            while(sp.isNextLineParam()){
                // Pointers are byte offsets: entry index times 4, since each entry is 4 bytes.
                m_headerList.add(new Integer(filePointer*4));						//set up to input pointer value
            	File currFile =  new File(path, (sp.getLine()));							//get file name
            	List<Object> paramAndCoeff = readCoefficients(currFile);
            	// The header size is only used when the output file is still empty, to skip past
            	// the header area.
            	writeData(paramAndCoeff, headerSize);
            	// Advancing by list size keeps pointers aligned because every list entry is
            	// written as 4 bytes.
            	filePointer += paramAndCoeff.size();
                noOfStages++;												//increment noOfStages
            }
            updateNoOfStages(noOfStages);
           }
        }
           
     // With no stage file listed, the output is opened here and holds the header alone.
     if (!m_outputFileExists) writeData(new ArrayList<Object>(), headerSize);
     writeHeader(m_headerList);											//write header to output file
     m_file.close();
    }
	
	/**
     * Reads in the coefficients and its parameters and returns it in a list.
     * @param file
     * @return the coefficients list.
     */
    private List<Object> readCoefficients(File file) throws IOException {
            CoefficientsReader coeffReader = new CoefficientsReader(file);
            return coeffReader.getParamAndCoeff();
    }
	
    /**
     * Writes the coefficients to the binary file.
     * @param paramAndCoeff the list of the coefficients.
     * @param headerSize header size
     * @throws IOException - in the case the data cannot be written to the file.
     */
	private void writeData(List<Object> paramAndCoeff, int headerSize) throws IOException {
		File f = new File(s_outputFile);
		// The output file is opened and truncated only on the first write; later writes reuse the
		// open handle so blocks append.
		if(!f.exists() && !m_outputFileExists) {
			openFile();
		}
		else if(f.exists() && !m_outputFileExists) {
			openFile();
			// An existing file is emptied so BinaryWriter sees length 0 and reserves the header
			// space.
			m_file.setLength(0);
			m_file.seek(0);			//if file already exists - delete all the contents		
		}
		new BinaryWriter(paramAndCoeff, m_file, headerSize);
        m_outputFileExists = true;
    }
	
	/**
     * Writes the header information to the start of the output file.
     * @param list the header information
     * @throws IOException in the case the header cannot be written to the file.
     */
    private void writeHeader(List<Object> list) throws IOException{
		new BinaryWriter(m_file, list);
	}
    
    /**
     * Opens the output file.
     * @throws IOException in the case the file cannot be opened.
     * @see RandomAccessFile
     */
	private void openFile() throws IOException {
		m_file = new RandomAccessFile(s_outputFile,"rw");
	}
	
    /**
     * Adds the number of stages to the header List. 
     * @param stages the number of stages to add to the header List.
     */
    private void updateNoOfStages(int stages){
        int index = m_headerList.size() - stages - 1;				//this group's count, just before its stage pointers
        m_headerList.set(index, new Integer(stages));
    }

	/**
     * Main application. 
     * @param args args[0] is the input file name. args[1] is the output file name.
     */
	public static void main(String[] args) throws Exception {
		try {
			String inputFile = args[0];
			s_outputFile = args[1];
			new ImportCoefficients(inputFile);
			System.out.println("Binary data file successfully created.");
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Could not locate a file. ");
		} 
	}

}
