/*
 * Turns a function definition into a string value for one query.
 */
package quararix.freequery.client.simplereport;

public interface IFuncValueResolver {
    String resolve(String queryId, String functionDefinition);
}
