package quararix.net.sf.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 枚举类型的Impl的类，需要添加这个标注，自动创建代理类的时候才会生成枚举类型对象，否则会生成NULL
 * 
 * 
 */
@Target(ElementType.TYPE)  
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumClass {

}
