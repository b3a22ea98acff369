/*
 * Holds the Dublin Core hasPart predicate as a resource field.
 */
package ca.syberia.field;

public class NmxSchema
{
	public static final NmxField DC_HASPART = NmxFieldFactory.loadResource("http://purl.org/dc/terms/hasPart");
}
