package ca.syberia.util;

/**
 * The program's log: debug messages go to the log that the program installs, or nowhere.
 */
public abstract class Log
{
	/** Ant's verbose message level (Project.MSG_VERBOSE) */
	public static final int VERBOSE = 3;

	private static Log s_log;

	/**
	 * Passing null turns debug output off again.
	 */
	public static void installLog(Log log)
	{
		s_log = log;
	}

	/**
	 * @param level the message's debug level, 1 being the most important
	 */
	public static void debug(Object source, int level, String message, Throwable throwable)
	{
		// With no log installed, messages and throwables are dropped without a trace.
		if (s_log != null)
			s_log.debugLog(source, level, message, throwable);
	}

	protected abstract void debugLog(Object source, int level, String message, Throwable throwable);
}
