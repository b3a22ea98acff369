package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * An RdfModel with queries on types, subclasses and labels.
 */
public interface NmxRdfModel extends RdfModel
{
	/**
	 * @return an independent copy
	 */
	NmxRdfModel copy();

	/**
	 * @return true when type is superType or reaches it through rdfs:subClassOf
	 */
	boolean isSubClassOf(NmxField type, NmxField superType);

	/**
	 * @return the one subject of the type, or null if there is none
	 */
	NmxField getResource(NmxField type) throws MultipleValuesException;

	/**
	 * @return the rdf:type of subject, or null
	 */
	NmxField getType(NmxField subject);

	Collection<NmxField> getResourcesOfType(NmxField type);

	/**
	 * @return a new modifiable collection of the subjects whose type is type or a subclass of it
	 */
	Collection<NmxField> getResourcesOfTypeOrSubclass(NmxField type);

	/**
	 * @return the objects, empty if there are none
	 */
	Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate);

	/**
	 * @return the one object, or null if there is none
	 */
	NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate) throws MultipleValuesException;

	/**
	 * @return the rdfs:label text of subject, or null
	 */
	String getLabelString(NmxField subject);
}
