package quararix.repository;

/**
 * Kinds of content a log detail can hold.
 */
public enum OperationLogDetailType
{
	/** 字符串 */
    STRING,
    
    /** 长字符串 */
    TEXT,
    
    /** SQL语句 */
    SQL,
}
