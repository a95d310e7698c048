/*
 * Supplies table and column metadata for a MongoDB database to the script metadata base class,
 * treating collections as tables. Columns are inferred from a single sample document. Fields
 * missing from that document are not reported, and each type follows that document's value.
 */
package quararix.jdbc;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bson.Document;

public class MongoDatabaseMetaData extends ScriptDatabaseMetaData {
	private MongoDatabase database;

	public MongoDatabaseMetaData(MongoDatabase database) {
		this.database = database;
	}

	@Override
	public List<String> getTableNames(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// Catalog, schema, name pattern and types are ignored. Every collection name is returned,
		// sorted alphabetically.
		MongoCursor<String> cursor =  database.listCollectionNames().iterator();
		List<String> names = new ArrayList<String>();
		while(cursor.hasNext()){
			names.add(cursor.next());
		}
		cursor.close();
		Collections.sort(names);
		return names;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ScriptColumn> getColumnNames(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		// The pattern is used as an exact collection name. An empty or absent collection yields an
		// empty list.
		MongoCollection<Document> collection = database.getCollection(tableNamePattern);
		MongoCursor<Document> it = collection.find().limit(1).iterator();
		List<ScriptColumn> columnList = new ArrayList<ScriptColumn>();
		if (it.hasNext()) {
			Document doc = it.next();
			for (String key : doc.keySet()) {
				// _id is skipped, so it never appears as a column.
				if(key.equals("_id")){
					continue;
				}
				Object o = doc.get(key);
				columnList.add(new ScriptColumn(key, guessType(o)));
			}
		}
		it.close();
		return columnList;
	}

	/**
	 * Maps the Java class of a sample value to a java.sql.Types code. BigDecimal is reported as
	 * DOUBLE; null, Long, Boolean, nested documents and lists all fall to OTHER.
	 */
	private int guessType(Object o) {
		if (o instanceof String) {
			return Types.VARCHAR;
		} else if (o instanceof Integer) {
			return Types.INTEGER;
		} else if (o instanceof Double) {
			return Types.DOUBLE;
		} else if (o instanceof BigInteger) {
			return Types.BIGINT;
		} else if (o instanceof BigDecimal) {
			return Types.DOUBLE;
		} else if (o instanceof Date) {
			return Types.TIMESTAMP;
		} else {
			return Types.OTHER;
		}
	}
	
	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern,String tableNamePattern, String columnNamePattern)throws SQLException {
		return null;
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}
}
