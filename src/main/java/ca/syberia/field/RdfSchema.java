/*
 * Exposes the same rdf:type field as PredefinedTokens under another holder.
 */
package ca.syberia.field;

public class RdfSchema
{
	public static final NmxField RDF_TYPE = PredefinedTokens.RDF_TYPE;
}
