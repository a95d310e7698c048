/*
 * Top-level command object of the shell and its own reflective target, so listTypes, listBeans and
 * createBean are run by BeanInfo.execute on this instance. createBean builds a UserService or a
 * Report on the shell's logged-in connector, wraps it in the matching BeanInfo and stores it under
 * a generated name. enter looks that name up so the shell can push the wrapper.
 */
package quararix.freequery.sdk.demo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import quararix.sdk.service.simplereport.Report;
import quararix.freequery.sdk.user.UserService;

class RootBeanInfo extends BeanInfo
{
    public RootBeanInfo()
    {
        methodInfoList.add(new MethodInfo("listTypes", new String[] {}));
        methodInfoList.add(new MethodInfo("listBeans", new String[] {}));
        methodInfoList.add(new MethodInfo("createBean", new String[] { "beanType" }));
        // Setting bean to this makes the public methods below callable from the prompt.
        this.bean = this;
    }
    
    @Override
    public BeanInfo enter(String beanName)
    {
        // Exact name lookup. An unknown name returns null, which the shell ignores.
        return (BeanInfo)beans.get(beanName);
    }
    
    public void listTypes()
    {
        FreeQueryShell.outputln("Report");
        FreeQueryShell.outputln("UserService");
    }
    
    public void listBeans()
    {
        // HashMap iteration does not follow creation order.
        Iterator iter = beans.keySet().iterator();
        while (iter.hasNext())
        {
            FreeQueryShell.outputln(iter.next().toString());
        }
    }
    
    public void createBean(String beanType)
    {
        if ("UserService".equals(beanType))
        {
            UserService userService = new UserService(FreeQueryShell.getClientConnector());
            // The counter is shared across types, so creating a UserService and then a Report
            // gives UserService[0] and Report[1].
            String name = generateName("UserService");
            UserServiceBeanInfo userServiceBeanInfo = new UserServiceBeanInfo(userService);
            beans.put(name, userServiceBeanInfo);
            FreeQueryShell.outputln("Created bean: " + name);
        }
        else if ("Report".equals(beanType))
        {
            Report report = new Report(FreeQueryShell.getClientConnector());
            String name = generateName("Report");
            ReportBeanInfo reportBeanInfo = new ReportBeanInfo(report);
            beans.put(name, reportBeanInfo);
            FreeQueryShell.outputln("Created bean: " + name);
        }
        else
        {
            FreeQueryShell.outputln("Unknown bean type: " + beanType);
        }
    }
    
    private Map beans     = new HashMap();
    
    /**
     * Increases on every creation and is never reset, so names stay unique for the shell's life.
     */
    private int nameIndex = 0;        
    
    private String generateName(String prefix)
    {
        return prefix + "[" + (nameIndex++) + "]";
    }

}
