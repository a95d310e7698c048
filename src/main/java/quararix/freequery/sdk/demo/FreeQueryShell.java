/*
 * Interactive console. run prints the built-in commands, repeats the username and password prompt
 * until ClientConnector.open returns true, then reads and dispatches commands until the stack of
 * command objects is empty. The stack starts with one RootBeanInfo: enter pushes the child
 * returned by the current object's enter, exit pops, help lists the current object's methods, and
 * any other input goes to BeanInfo.execute on the top object. State is static, and the connector
 * stored at login is what getClientConnector gives to new services. All output is written as log4j
 * info messages.
 */
package quararix.freequery.sdk.demo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Stack;

import org.apache.log4j.Logger;

import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

/**
 * 客户端启动程序
 *  
 */
public class FreeQueryShell
{
    /**
     * 客户端连接
     */
    private static ClientConnector clientConnector;
    
    /**
     * 输入提示符
     */
    private static String          prompt = ">";
    
    private static BeanInfo        rootBean;
    
    private static Stack           beanStack;
    
    static
    {
        // Built at class load, so the root object is on top before run starts.
        beanStack = new Stack();
        rootBean = new RootBeanInfo();
        beanStack.push(rootBean);
    }
    
    /**
     * 
     * @return 客户端 ClientConnector
     */
    static ClientConnector getClientConnector()
    {
        // Null until run has logged in.
        return clientConnector;
    }
    
    static void run(String freequeryURL) throws Exception
    {
        outputln("Builtins:");
        outputln("\thelp: " + StringUtil.getLanguageValue("Listmethodnames"));
        outputln("\tenter: " + StringUtil.getLanguageValue("Enteranobject"));
        outputln("\texit: " + StringUtil.getLanguageValue("Exitanobject"));
        
        boolean result = false;
        do
        {
            outputln("Login ...");
            // An empty line falls back to the default shown in brackets.
            String username = input("Username[admin]:", "admin");
            String password = input("Password[manager]:", "manager");
            clientConnector = new ClientConnector(freequeryURL);
            result = clientConnector.open(username, password);
            
        } while ( !result);
        
        // The loop ends only once exit has popped the root object too, so exit at the root quits
        // the shell.
        do
        {
            String cmd = input(prompt);
            execute(cmd);
        } while ( !beanStack.isEmpty());
    }
    
    private static void execute(String command) throws Exception
    {
        BeanInfo currentBean = (BeanInfo)beanStack.peek();
        // exit and help match case-insensitively, while enter is matched case-sensitively as a
        // prefix.
        if (command.toUpperCase().equals("EXIT"))
        {
            beanStack.pop();
            prompt = ">";
        }
        else if (command.toUpperCase().equals("HELP"))
        {
            currentBean.help();
        }
        else if (command.startsWith("enter"))
        {
        	//获取输入的Bean名
            String beanName = command.substring(command.lastIndexOf(" ") + 1);
            //获取当前Bean中对应名字的子Bean
            BeanInfo nextBean = currentBean.enter(beanName);
            // beanName is the text after the last space, so enter Report[0] gives Report[0]. An
            // unknown name returns null, leaving the stack and prompt unchanged.
            if (null != nextBean)
            {
                beanStack.push(nextBean);
                prompt = beanName + ">";
                outputln("entered " + beanName);
            }
        }
        else
        {
            currentBean.execute(command);
        }
    }
    
    static String input(String prompt, String defaultInput) throws Exception
    {
        output(prompt);
        InputStreamReader reader = new InputStreamReader(System.in);
        BufferedReader breader = new BufferedReader(reader);
        String input = breader.readLine();
        // An empty line returns defaultInput, so the one-argument input gives an empty string.
        return (input.length() == 0) ? defaultInput : input;
    }
    
    static String input(String prompt) throws Exception
    {
        return input(prompt, "");
    }
    
    static void output(String msg)
    {
        Logger.getLogger(FreeQueryShell.class).info(msg);
    }

    static void outputln(String msg)
    {
        Logger.getLogger(FreeQueryShell.class).info(msg);
    }
}
