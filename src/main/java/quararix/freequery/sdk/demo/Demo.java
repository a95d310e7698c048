/*
 * Entry point that passes the server URL, from the quararix.url system property or its default, to
 * FreeQueryShell.run, which handles the login prompt and the command loop.
 */
package quararix.freequery.sdk.demo;

/**
 * 
 * 功能：如使用SDK来连接SERVER，提供一个脚本环境，用来测试SDK中的各种方法的接口执行情况
 * 使用方法：需要使用SDK，需要先启动SERVER端，并实现客户端与SERVER真正相连后才能使用。
 * 
 */
public class Demo {
    private static final String FREEQUERY_URL = System.getProperty("quararix.url", "http://localhost:8080/quararix");

    /**
     * 客户端接口示例程序主方法
     * 
     * @param args
     *            参数集
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
    	FreeQueryShell.run(FREEQUERY_URL);
    }

}
