/*
 * Process-wide singleton holding the log preserver class name. OperationLogModule.activate fills
 * it from the framework XML, and getLogPreserver reads it to pick a receiver.
 */
package quararix.repository;

public class OperationLogConfiguration
{
	private static OperationLogConfiguration instance = new OperationLogConfiguration();

	protected OperationLogConfiguration()
	{
	}

	public static OperationLogConfiguration getInstance()
	{
		return instance;
	}

	private String preserverClass;

	public String getPreserverClass()
	{
		return preserverClass;
	}

	public void setPreserverClass(String preserverClass)
	{
		this.preserverClass = preserverClass;
	}

}
