package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.util.SQLPartType;

/**
 * The SQL parts of an expression or a function result, in order. Its SQL is the parts' SQL joined; its type
 * is the one set, else the type the parts share, else SQLUnknown.
 */
public class SQLPartList {
	private List<SQLPart> parts = new ArrayList<SQLPart>();
	private SQLPartType type;

	public void add(SQLPart part) {
		parts.add(part);
	}

	public void clear() {
		parts.clear();
	}

	public String getSqlStr() {
		StringBuilder buff = new StringBuilder();
		for (SQLPart part : parts) {
			// Null parts and parts without SQL add nothing.
			if (part != null && part.getSqlStr() != null)
				buff.append(part.getSqlStr());
		}
		return buff.toString();
	}

	public SQLPartType getType() {
		if (type != null)
			return type;
		SQLPartType shared = null;
		for (SQLPart part : parts) {
			if (part == null)
				continue;
			// The first non-null part sets the type; any part that differs from it makes the list
			// SQLUnknown.
			if (shared == null)
				shared = part.getType();
			else if (shared != part.getType())
				return SQLPartType.SQLUnknown;
		}
		// An empty list, or one with only null parts, is SQLUnknown.
		return shared == null ? SQLPartType.SQLUnknown : shared;
	}

	public void setType(SQLPartType type) {
		this.type = type;
	}
}
