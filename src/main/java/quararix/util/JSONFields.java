/*
 * Annotation carrying a list of field names, readable by reflection at runtime and inherited by
 * subclasses when placed on a class.
 */
package quararix.util;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 为对象添加输出JSON属性过滤，往往用于屏蔽一些不能输出到JSON的属性
 * 比如Map<String,Object>这一类的Map
 */
@Retention(value=RetentionPolicy.RUNTIME)    // 注解会在class字节码文件中存在，在运行时可以通过反射获取到
@Inherited 
public @interface JSONFields {
	String[] fields() default {};
}
