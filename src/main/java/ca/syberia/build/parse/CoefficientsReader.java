package ca.syberia.build.parse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * Description: This class reads in the coefficient text files and parses out the
 * parameters and the coefficients. 
 * </p>
 * 
 * 
 */
public class CoefficientsReader {

    /** Empty string */
	private static final String EMPTY = "";
    /** Blank */
	private static final String BLANK = " ";
    /** The buffered reader */
	private BufferedReader m_fileInput;
    /** N */
	private static final String N = "N";
    /** Dec */
	private static final String DEC = "Dec";
    /** Fs */
	private static final String FS = "Fs";
    /** The List of Parameters and coefficients */
	private final List<Object> m_list;
    /** The parameter types */
	private final String[] m_parameters = {FS, DEC, "Wp", "Ws", "Rp", "Rs", N};

    /**
     * The constructor
     * @param file coeff file to be parsed out
     * @throws IOException if the file cannot be read or does not hold the parameters and coefficients
     */
	public CoefficientsReader(File file) throws IOException {
		String line = EMPTY;
		m_list = new ArrayList<Object>();
		// This slot stays first, so the list's first 4 bytes are written as zeros.
		m_list.add(new byte[4]);	//'holds a place' for the pointer
		
		try {
			m_fileInput = new BufferedReader(new FileReader(file));
			
			for(int i=0; i < m_parameters.length; ++i) {

				// Lines are skipped until one contains the next parameter name, so parameters must
				// appear in the order of m_parameters; reaching end of file first makes line null
				// and fails the constructor through the catch.
				do {
					line = m_fileInput.readLine();		
				}while(!(line.indexOf(m_parameters[i]) != -1));
				
				// find parameters and add them on
				if((FS).equals(m_parameters[i]) || (DEC).equals(m_parameters[i])) {
					m_list.add(getIntValue(line));
				}
				else if ((N).equals(m_parameters[i])) {
					// N goes in at index 1, so the final order is placeholder, N, Fs, Dec, Wp, Ws,
					// Rp, Rs, then the coefficients.
					m_list.add(1,getIntValue(line));	//add into the 2nd position 
				}
				else {
					m_list.add(getFloatValue(line));
				}
			}		
            // find out how many coeff to read
			int noOfCoeff = getIntValue(line).intValue();
			parseCoefficients(noOfCoeff);	
		}
		catch (Exception e){
			throw new IOException("Could not read coefficients from " + file + ": " + e, e);
		} 
		finally {
			if (m_fileInput != null) m_fileInput.close();
		}
	}
	
    /**
     * Parses out the coefficients
     * @param count the number of coefficients to read
     * @throws IOException in the case the file cannot be read.
     */
	private void parseCoefficients(int count) throws IOException {
		for (int i = 0; i < count; i++) {
			// read and remove ","
            String value = (m_fileInput.readLine()).replaceFirst(",", "");
			m_list.add(new Float(value));
		}
	}
	
    /**
     * Returns the Integer parameter. 
     * @param line The String line to check for an int parameter. 
     * @return The parameter.
     */
	private Integer getIntValue(String line){
		StringTokenizer tokenizer = new StringTokenizer(line, BLANK);

		while(tokenizer.hasMoreTokens()) {
			if(isEqualsSign(tokenizer.nextToken())) {
				// The value must be the token right after a lone "=" separated by spaces; "Fs=100"
				// has no such token.
				return new Integer(tokenizer.nextToken());
			}
		}
		// With no "=" token this throws NumberFormatException.
		return new Integer(EMPTY);
		
	}
	//helper method for getInt & getFloat
	private boolean isEqualsSign(String nextToken){
		return (nextToken.length() == 1 && nextToken.charAt(0) == '=');	
	}
	
    /**
     * Returns the Float parameter. 
     * @param line The String line to check for a Float parameter. 
     * @return The parameter.
     */
	private Float getFloatValue(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, BLANK);

		while(tokenizer.hasMoreTokens()) {
			if(isEqualsSign(tokenizer.nextToken())) {
				return new Float(tokenizer.nextToken());
			}
		}
		// With no "=" token this throws NumberFormatException.
		return new Float(EMPTY);
	}
	
    /**
     * Returns the parsed parameters and coefficients.
     * @return the list of parameters and coefficients.
     */
	public List<Object> getParamAndCoeff() {
		return m_list;
	}
}
