/*
 * Holds a method name and its parameter names, set only in the constructor and never changed
 * afterwards.
 */
package quararix.freequery.sdk.demo;

/**
 * demo命令的说明：bean的方法名和依次输入的参数名
 */
class MethodInfo
{
    private String   name;
    
    private String[] parameterNames;
    
    public MethodInfo(String name, String[] parameterNames)
    {
        this.name = name;
        this.parameterNames = parameterNames;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String[] getParameterNames()
    {
        // Returns the array itself, not a copy, so changes made by a caller show in this object.
        return parameterNames;
    }
}
