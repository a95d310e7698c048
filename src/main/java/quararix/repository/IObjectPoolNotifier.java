/*
 * Marker interface with no methods, adding no behaviour by itself.
 */
package quararix.repository;

public interface IObjectPoolNotifier {
}
