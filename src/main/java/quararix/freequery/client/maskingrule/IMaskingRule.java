/*
 * Hooks that each take an int and a value of one column type and return the value to use in its
 * place.
 */
package quararix.freequery.client.maskingrule;

import java.io.Reader;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * 脱敏规则统一接口，脱敏模式需要实现有接口
 * @see AbstractMaskingRule
 * */
public interface IMaskingRule {

	String executeString(int i, String string);

	/**
	 * AbstractMaskingRule writes the masked text back into the given Clob and returns it.
	 */
	Clob executeClob(int i, Clob clob);

	Reader executeReader(int i, Reader characterStream);

	Integer executeInteger(int i, Integer int1);

	Float executeFloat(int i, Float float1);

	Long executeLong(int i, Long long1);

	Double executeDouble(int i, Double double1);

	/**
	 * Fallback for other objects; AbstractMaskingRule masks only String instances here.
	 */
	Object executeObject(int i, Object object);

	BigInteger executeBigInteger(int i, BigInteger decimal);

	Date executeDate(int i, Date date);

	Time executeTime(int i, Time time);

	Timestamp executeTimestamp(int i, Timestamp timeStamp);
}
