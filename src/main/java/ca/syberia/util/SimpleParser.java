package ca.syberia.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a file of "[NAME]" header lines and plain parameter lines, such as "label=value" or a file
 * name, one after the other. Blank lines are skipped.
 */
public class SimpleParser
{
	private final List<String> m_lines = new ArrayList<String>();
	private int m_position = 0;

	public SimpleParser(String fileName) throws IOException
	{
		// FileReader decodes with the platform's default charset.
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Trimming lets indented or space-padded header lines still count as headers.
				line = line.trim();
				if (line.length() > 0)
					m_lines.add(line);
			}
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Consumes lines up to and including the next header line.
	 * 
	 * @return the header's name, or null at the end of the file
	 */
	public String getHeader()
	{
		// Parameter lines before the first header are skipped.
		while (m_position < m_lines.size())
		{
			String line = m_lines.get(m_position++);
			if (isHeader(line))
				return getName(line);
		}
		return null;
	}

	/**
	 * @return the int value of the "label=value" line in the current section
	 * @throws IllegalArgumentException if the section has no such line
	 */
	public int readInt(String label)
	{
		// The position does not move, and the scan stops at the next header, so a label is looked
		// up only in the current section. The first matching line wins.
		for (int i = m_position; i < m_lines.size() && !isHeader(m_lines.get(i)); i++)
		{
			String line = m_lines.get(i);
			int equals = line.indexOf('=');
			// An index of 0 means the line starts with '=', so it has no label.
			if (equals > 0 && line.substring(0, equals).trim().equals(label))
				return Integer.parseInt(line.substring(equals + 1).trim());
		}
		throw new IllegalArgumentException("No " + label + "= line in this section");
	}

	public boolean isNextLineHeader()
	{
		return m_position < m_lines.size() && isHeader(m_lines.get(m_position));
	}

	public boolean isNextLineParam()
	{
		return m_position < m_lines.size() && !isHeader(m_lines.get(m_position));
	}

	/**
	 * @return the name of the next line, a header, without consuming it
	 */
	public String peekLabel()
	{
		// Call this only when isNextLineHeader is true; past the end, get throws
		// IndexOutOfBoundsException.
		return getName(m_lines.get(m_position));
	}

	/**
	 * Consumes the next line.
	 * 
	 * @return its text
	 */
	public String getLine()
	{
		// Past the last line this throws IndexOutOfBoundsException; check isNextLineParam or
		// isNextLineHeader first.
		return m_lines.get(m_position++);
	}

	private static boolean isHeader(String line)
	{
		return line.startsWith("[") && line.endsWith("]");
	}

	private static String getName(String line)
	{
		// "[ Name ]" gives "Name", and "[]" gives an empty name.
		return line.substring(1, line.length() - 1).trim();
	}
}
