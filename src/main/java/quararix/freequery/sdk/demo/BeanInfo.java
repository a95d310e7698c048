/*
 * Base for the shell's command objects. Each subclass fills methodInfoList with method names and
 * the prompt labels of their parameters, and sets bean to the object those commands act on.
 * execute finds the method on bean by name through reflection, prompts once per registered label,
 * converts each answer to the parameter's Java type, invokes the method and prints the result.
 * help prints the registered names, and enter returns a child command object for the shell to
 * push.
 */
package quararix.freequery.sdk.demo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

// PRQA S 1003 FOR THIS FILE
/**
 * demo的命令
 *  
 */
abstract class BeanInfo
{
    /**
     * 取某个类的某个方法实例
     * 
     * @param service Object
     * @param methodName String
     * @return Method
     */
    private Method getMethod(Object service, String methodName)
    {
        // getMethods returns public methods, including inherited ones. The first one whose name
        // matches is returned, whatever its parameter count, and null when none matches.
        Method[] methods = service.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(methodName))
            {
                return methods[i];
            }
        }
        return null;
    }
    
    private String[] getParameterNames(String methodName)
    {
        // Linear search over the registered entries. A method that exists on bean but was never
        // registered gives null, and execute then refuses to run it.
        for (int i = 0; i < methodInfoList.size(); i++)
        {
            MethodInfo methodInfo = (MethodInfo)methodInfoList.get(i);
            if (methodName.equals(methodInfo.getName()))
            {
                return methodInfo.getParameterNames();
            }
        }
        return null;
    }
    
    /**
     * 读入参数并通过反射执行bean的方法
     * 
     * @param methodName
     * @throws Exception
     */
    public void execute(String methodName) throws Exception
    {
        Method method = getMethod(this.bean, methodName);
        if (null == method)
        {
            FreeQueryShell.outputln("can not find method : " + methodName);
            return;
        }
        
        String[] parameterNameList = getParameterNames(methodName);
        if (null == parameterNameList)
        {
            FreeQueryShell.outputln("can not find parameterNameList : " + methodName);
            return;
        }
        
        // Arguments are sized by the reflected signature, while the loop follows the registered
        // labels, so both must have the same length.
        Class[] parameterTypes = method.getParameterTypes();
        Object[] parameters = new Object[parameterTypes.length];
        for (int i = 0; i < parameterNameList.length; i++)
        {
            // The prompt shows the label and the Java type, for example pageIndex[int]:
            String paramStr = FreeQueryShell.input(parameterNameList[i] + "[" + parameterTypes[i].getName() + "]:");
            if (String.class == parameterTypes[i])
            {
                parameters[i] = paramStr;
            }
            else if (String[].class == parameterTypes[i])
            {
                // Comma-separated input becomes a String array. StringTokenizer skips empty
                // tokens, so a,,b gives two entries, a and b.
                StringTokenizer t = new StringTokenizer(paramStr, ",");
                String[] ss = new String[t.countTokens()];
                for (int j = 0; j < ss.length; j++)
                {
                    ss[j] = t.nextToken();
                }
                parameters[i] = ss;
            }
            else if (int.class == parameterTypes[i])
            {
            	// Integer.valueOf throws NumberFormatException on non-numeric text, and that
            	// propagates out of execute.
            	parameters[i] = Integer.valueOf(paramStr);
            }else if (OutputStream.class == parameterTypes[i])
            {
            	// An OutputStream parameter is filled by opening a file at the typed path.
            	parameters[i] = new FileOutputStream(paramStr);
            }
            else
            {
                // 不支持
                throw new RuntimeException();
            }
        }
        
        Object result = null;
        try
        {
            // Reflection wraps exceptions thrown by the target in an InvocationTargetException, so
            // the catch prints the cause's message when there is one and the shell carries on.
            result = method.invoke(bean, parameters);
        }
        catch (Throwable e)
        {
            FreeQueryShell.outputln(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
            return;
        }
        if (null != result)
        {
            // Lists are printed one item per line with its index, using each item's toString.
            if (result instanceof List)
            {
                List list = (List)result;
                FreeQueryShell.outputln("List's length : " + list.size());
                for (int i = 0; i < list.size(); i++)
                {
                    FreeQueryShell.outputln("item[" + i + "]:" + list.get(i));
                }
            }
            else
            {
                FreeQueryShell.outputln(result.toString());
            }
        }
    }
    
    /**
     * 选择子的BEAN
     * 
     * @param command 子bean的名字
     * @return 子的BEAN beanInfo
     */
    public BeanInfo enter(String command)
    {
		// The default has no child objects. RootBeanInfo overrides this.
		return null;
    }
    
    /**
     * 查看帮助
     */
    public void help()
    {
    	FreeQueryShell.outputln("Usage:");
        Iterator iter = methodInfoList.iterator();
        while (iter.hasNext())
        {
            MethodInfo methodInfo = (MethodInfo)iter.next();
            FreeQueryShell.outputln("\t" + methodInfo.getName());
        }
    }

    /**
     * Target of the reflective calls, which each subclass sets in its constructor.
     */
    protected Object bean;
    
    /**
     * Ordered entries that set the help listing order and, per method, the prompt order.
     */
    protected List         methodInfoList     = new ArrayList();
}
