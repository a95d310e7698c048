/*
 * Base for masking rules applied to values read from a business view's ResultSet. String values
 * pass through a per-instance cache that maps each original to its masked text and keeps masked
 * texts distinct; subclasses supply the masking in executeStringInternal. A Clob is read in full,
 * masked as one string and written back into the same Clob. Every other type is returned
 * unchanged.
 */
package quararix.freequery.client.maskingrule;

import java.io.Reader;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BasicState;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.mask.MaskingRuleBO;

public abstract class AbstractMaskingRule implements IMaskingRule 
{
	/**
	 * Once the map holds this many entries, new values are masked with no lookup and no
	 * distinctness check.
	 */
	protected static final int MAX_STRING_CACHE_COUNT = 10000;
	protected Map<String, String> string2Masked = new HashMap<String, String>();
	/**
	 * Every masked text handed out through the cache, used to detect collisions.
	 */
	protected Set<String> maskedString = new HashSet<String>();
	
	public MaskingRuleBO maskingRuleBO;
	public BusinessViewState state;
	public BusinessViewBO view;
	public BasicState basicState;
	public ResultSet rs;
	
	public AbstractMaskingRule(MaskingRuleBO maskingRuleBO, BusinessViewState state, BusinessViewBO view, ResultSet rs) {
		this.maskingRuleBO = maskingRuleBO;
		this.state = state;
		this.view = view;
		// state must not be null, since its basic state is read here.
		basicState = state.getBasicState();
		this.rs = rs;
	}
	
	@Override
	public String executeString(int index, String value) 
	{
		String result = null;
		String original = value;
		// Null values and values arriving after the cache is full skip both the lookup and the
		// uniqueness step.
		boolean useCache = value != null && string2Masked.size() < MAX_STRING_CACHE_COUNT;
		if(useCache)
		{
			result = string2Masked.get(value);
			if(result != null)
				return result;
		}
		
		result = executeStringInternal(index, value);
		
		if(useCache)
		{
			// 保证不同原值对应的脱敏结果互不相同
			char ch = 0;
			while(!maskedString.add(result))
				result += ch;
			string2Masked.put(original, result);
		}
		
		return result;
	}
	
	protected String executeStringInternal(int index, String value)
	{
		return value;
	}

	@Override
	public Object executeObject(int index, Object value) 
	{
		// Only String values are masked; other objects pass through.
		if(value != null && value instanceof String)
		{
			return this.executeString(index, value.toString());
		}
		return value;
	}

	@Override
	public Clob executeClob(int index, Clob value) 
	{
		try
		{
			if(value != null)
			{
				// The whole stream is read in 4096-char chunks, masked, then written back at
				// position 1 after truncating to zero, so no old tail remains. Any failure is
				// wrapped as SQL_ERROR_FOR_GET_DATA.
				Reader reader = value.getCharacterStream();
				if(reader != null)
				{
					StringBuilder sb = new StringBuilder(4096);
					char[] charbuf = new char[4096];
					for (int z = reader.read(charbuf); z > 0; z = reader.read(charbuf)) 
					{
						sb.append(charbuf, 0, z);
					}
					
					String str = executeString(index, sb.toString());
					value.truncate(0);
					value.setString(1, str);
				}
			}
			return value;
		}
		catch(Exception e)
		{
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
		}
	}

	/**
	 * Readers and all numeric and date types are returned unmasked.
	 */
	@Override
	public Reader executeReader(int index, Reader value) {
		return value;
	}

	@Override
	public Integer executeInteger(int index, Integer value) {
		return value;
	}

	@Override
	public Float executeFloat(int index, Float value) {
		return value;
	}

	@Override
	public Double executeDouble(int index, Double value) {
		return value;
	}

	@Override
	public BigInteger executeBigInteger(int index, BigInteger value) {
		return value;
	}

	@Override
	public Date executeDate(int index, Date value) {
		return value;
	}

	@Override
	public Time executeTime(int index, Time value) {
		return value;
	}

	@Override
	public Timestamp executeTimestamp(int index, Timestamp value) {
		return value;
	}

	@Override
	public Long executeLong(int index, Long value) {
		return value;
	}

}
