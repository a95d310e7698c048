/*
 * An empty marker interface that declares no methods for implementers to provide.
 */
package quararix.olap.expression;

public abstract interface IExpressionItem
{
}
