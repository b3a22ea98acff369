package ca.syberia.util;

/**
 * Holds the one service locator that the running program installs.
 */
public class GlobalServiceLocator
{
	private static Object s_serviceLocator;

	public static void setServiceLocator(Object serviceLocator)
	{
		s_serviceLocator = serviceLocator;
	}

	/**
	 * @return the installed locator if it is of this type, else null
	 */
	public static <T> T getService(Class<T> type)
	{
		// If nothing is installed or the locator is another type, this gives null and never throws
		// ClassCastException.
		return type.isInstance(s_serviceLocator) ? type.cast(s_serviceLocator) : null;
	}
}
