/*
 * Holds the product name and config directory as static settings and derives file names and
 * directories from them; the product name starts as Quararix and is lowercased in every derived
 * name, and both setters ignore null so a value is always present.
 */
package quararix.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * 服务器常用功能
 * 
 */
public class ServerUtil
{

    private static String productName = "Quararix";

    /**
     * 配置配置文件的目录路径（包括最后的/分割线）
     */
    private static String configFileDir = "";

    /**
     * 获取产品名称
     */
    public static String getProductName()
    {
        return productName;
    }

    /**
     * 获取小写的产品名称
     */
    public static String getProductNameLowerCase()
    {
        return getProductName().toLowerCase();
    }

    /**
     * 启动时间
     */
    private static Date startupTime = new Date();

    public static Date getStartupTime()
    {
        return startupTime;
    }

    /**
     * 获取配置文件名（包括目录路径）
     */
    public static String getPropertiesName()
    {
        // configFileDir already ends with a separator once set, so plain concatenation works; an
        // empty dir leaves a bare name relative to the working directory. A dir of conf gives
        // conf/quararix.properties with a slash separator.
        return configFileDir + getPropertiesFileName();
    }

    /**
     * 获取配置文件名（不包括目录路径）
     */
    public static String getPropertiesFileName()
    {
        return getProductNameLowerCase() + ".properties";
    }

    /**
     * 获取XML配置文件名（不包括目录路径）
     */
    public static String getConfigName()
    {
        return getProductNameLowerCase() + "-config" + ".xml";
    }

    /**
     * 设置产品名称
     */
    public static void setProductName(String newProductName)
    {
        // Null or empty names are ignored, so the name set last that had content stays in force.
        if (StringUtil.isNullOrEmpty(newProductName))
        {
            return;
        }
        productName = newProductName;
    }

    /**
     * 获取配置文件目录路径
     */
    public static String getConfigFileDir()
    {
        return configFileDir;
    }

    /**
     * 设置配置文件目录路径 
     * @param newConfigFileDir
     */
    public static void setConfigFileDir(String newConfigFileDir)
    {
        if (newConfigFileDir == null)
        {
            return;
        }
        // Trimmed, then given a trailing separator unless it already ends in a forward or back
        // slash; a blank value becomes empty, which the directory getters treat as the working
        // directory.
        configFileDir = newConfigFileDir.trim();
        if (!"".equals(configFileDir))
        {
            if (!configFileDir.endsWith("/") && !configFileDir.endsWith("\\"))
            {
                configFileDir += System.getProperty("file.separator");
            }
        }
    }

    /**
     * 获取监控日志文件目录路径 
     * @return
     */
    public static String getMonitorLogsDir()
    {
        String dir = getConfigFileDir();
        if (StringUtil.isNullOrEmpty(dir))
        {
            dir = ".";
        }
        // The folder is mlogs- plus the lowercased product name, and unlike the connection pool
        // folder it is not created here.
        File file = new File(dir, "mlogs-" + getProductNameLowerCase());
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return file.getAbsolutePath();
        }
    }

    /**
     * 获取数据库连接池信息文件目录路径
     * @return
     */
    public static String getConnectionPoolInfoDir()
    {
        String dir = getConfigFileDir();
        if (StringUtil.isNullOrEmpty(dir))
        {
            dir = ".";
        }
        File file = new File(dir, "connpool-" + getProductNameLowerCase());
        if (!file.exists())
        {
            file.mkdirs();
        }
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return file.getAbsolutePath();
        }
    }
}
