/*
 * Marker module interface that declares nothing beyond what IModule provides.
 */
package quararix.oltp;

import quararix.framework.IModule;

public interface ISimpleReportModule extends IModule {
}
