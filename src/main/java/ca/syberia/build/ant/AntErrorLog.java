package ca.syberia.build.ant;

import ca.syberia.util.Log;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * The Log that writes through an Ant task, at Ant's debug level.
 */
public class AntErrorLog extends Log
{
	private final Task m_task;

	public AntErrorLog(Task task)
	{
		m_task = task;
	}

	@Override
	protected void debugLog(Object source, int level, String message, Throwable throwable)
	{
		// Every message goes to Ant at MSG_DEBUG whatever its level, prefixed with its source.
		m_task.log(source + ": " + message, throwable, Project.MSG_DEBUG);
	}
}
