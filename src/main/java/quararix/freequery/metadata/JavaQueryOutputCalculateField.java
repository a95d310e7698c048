/*
 * Marks a Java query output field as calculated, adding no members.
 */
package quararix.freequery.metadata;

@SuppressWarnings("rawtypes")
public class JavaQueryOutputCalculateField extends JavaQueryOutputField {

}
