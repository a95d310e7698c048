package quararix.oltp;

/**
 * 字段接口。
 */
public interface IBasicField
{
}
