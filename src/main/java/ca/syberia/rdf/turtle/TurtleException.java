package ca.syberia.rdf.turtle;

/**
 * A Turtle document that cannot be read.
 */
public class TurtleException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * TurtleReader starts message with "Line n: ".
	 */
	public TurtleException(String message)
	{
		super(message);
	}
}
