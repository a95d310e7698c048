/*
 * Base for upgrade tasks, each of which reports a target version and does its work in doUpgrade.
 * Tasks sort first by the text of getDate, then by the number moduleOrders gives the package of
 * their class.
 */
package quararix.composite.postupgrade;

import java.util.Map;

import quararix.CommonConfiguration;
import quararix.util.StringUtil;

/**
 * 后置任务基类
 * 
 */
public abstract class PostTask implements Comparable<PostTask> {
    public static Map<String, Integer> moduleOrders;

    /**
     * 执行升级
     */
    public abstract boolean doUpgrade();

    /**
     * 获取要升级到的版本号
     */
    public abstract String getNewVersion();

    public String getProperty(String key) {
        return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
    }

    public String getDate() {
        return "2019-07-01 00:00:00";
    }

    public String getTaskName() {
        return getClass().getName();
    }

    @Override
    public final int compareTo(PostTask o) {
        int r = getDate().compareTo(o.getDate());
        if (r != 0) {
            return r;
        }
        String n1 = getTaskName();
        // Cuts the class name at its last dot, so a.b.MyTask is looked up under a.b.
        n1 = n1.substring(0, n1.lastIndexOf('.'));
        String n2 = o.getTaskName();
        n2 = n2.substring(0, n2.lastIndexOf('.'));
        return moduleOrders.get(n1) - moduleOrders.get(n2);
    }
}
