package ca.syberia.rdf;

/**
 * Knows the prefix names of the namespaces the build writes: rdf, rdfs, dcterms, and an
 * http://nmx.ca/ namespace named from its path, so http://nmx.ca/04/doc/ is nmx04Doc.
 */
public class SchemaLocatorImpl
{
	private static final String NMX = "http://nmx.ca/";

	/**
	 * @return the prefix name of the namespace, or null if it has none
	 */
	public String getPrefix(String namespace)
	{
		if (namespace.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#"))
			return "rdf";
		if (namespace.equals("http://www.w3.org/2000/01/rdf-schema#"))
			return "rdfs";
		if (namespace.equals("http://purl.org/dc/terms/"))
			return "dcterms";
		if (!namespace.startsWith(NMX))
			return null;

		StringBuilder name = new StringBuilder("nmx");
		for (String segment : namespace.substring(NMX.length()).split("/"))
		{
			segment = segment.replaceAll("[^A-Za-z0-9]", "");
			if (segment.length() > 0)
				name.append(Character.toUpperCase(segment.charAt(0))).append(segment.substring(1));
		}
		return name.toString();
	}
}
