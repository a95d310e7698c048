/*
 * Runtime annotation placed on getters that gives the JSON key toJson uses in place of the
 * property name.
 */
package quararix.presto.catalog;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * json拼接时使用
 */
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface JsonProperty {
	String value();
}
