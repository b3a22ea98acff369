/*
 * Holds the RDF and RDFS resource fields for type, subClassOf and label, which MetaBundle and
 * TurtleReader use to query and parse.
 */
package ca.syberia.field;

public class PredefinedTokens
{
	public static final NmxField RDF_TYPE = NmxFieldFactory.loadResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	public static final NmxField RDF_SUBCLASSOF = NmxFieldFactory.loadResource("http://www.w3.org/2000/01/rdf-schema#subClassOf");
	public static final NmxField RDF_LABEL = NmxFieldFactory.loadResource("http://www.w3.org/2000/01/rdf-schema#label");
}
