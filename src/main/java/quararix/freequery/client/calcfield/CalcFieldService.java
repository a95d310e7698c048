/*
 * Exposes a single shared service for creating, reading and updating calculated fields of a data
 * source. Each write builds a CalcField from the caller's arguments, hands it to
 * MetaDataServiceImpl to store, and then records an operation log entry keyed by the field id and
 * alias. Reads go straight to the metadata service and are not logged.
 */
package quararix.freequery.client.calcfield;

import quararix.framework.IModule;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.repository.CalcField;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.TakePartInGroup;
import quararix.util.CatalogElementType;
import quararix.util.ValueType;

public class CalcFieldService implements IModule {

	public void activate() {
	}

	/**
	 * Created eagerly when the class loads; getInstance always returns this object, even though
	 * the constructor is protected.
	 */
	private static CalcFieldService instance = new CalcFieldService();

	protected CalcFieldService() {
	}

	public static CalcFieldService getInstance() {
		return instance;
	}

	public String createCaclField(String dataSourceID, String parentFolderID, String name, String alias,
			ValueType dataType, String format, String desc, String expression, String condition,
			TakePartInGroup isInGroup, boolean isBuildSql) {
		CalcField calcField = new CalcField();

		calcField.setName(name);
		calcField.setAlias(alias);
		calcField.setDataType(dataType);
		calcField.setDataFormat(format);
		calcField.setDesc(desc);
		calcField.setExpression(expression);
		calcField.setCondition(condition);
		calcField.setIsInGroup(isInGroup);
		calcField.setIsBuildSql(isBuildSql);

		// The returned object replaces the local one, because the local object never had an id
		// set; the id that is logged and returned comes from the metadata service.
		calcField = MetaDataServiceImpl.getInstance().createCalcField(dataSourceID, parentFolderID, calcField);

		// The log entry is written only after createCalcField returns, so a create that throws
		// leaves no log entry.
		OperationLog.getInstance().addOperationLog(CatalogElementType.CALC_FIELD, calcField.getId(),
				calcField.getAlias(), "", OperationType.DATASOURCES_CALC_FIELD_CREATE);

		return calcField.getId();
	}

	public CalcField getCalcFieldById(String fieldId) {
		return MetaDataServiceImpl.getInstance().getCalcField(fieldId);
	}

	public void updateCaclField(String fieldId, String alias, ValueType dataType, String format, String desc,
			String expression, String condition, TakePartInGroup isInGroup, boolean isBuildSql) {
		// A fresh object carrying only the id and the given values is sent, not a loaded copy; the
		// name is not among the values passed.
		CalcField calcField = new CalcField();

		calcField.setId(fieldId);
		calcField.setAlias(alias);
		calcField.setDataType(dataType);
		calcField.setDataFormat(format);
		calcField.setDesc(desc);
		calcField.setExpression(expression);
		calcField.setCondition(condition);
		calcField.setIsInGroup(isInGroup);
		calcField.setIsBuildSql(isBuildSql);
		MetaDataServiceImpl.getInstance().updateCalcField(calcField);

		// The alias logged is the new one passed in, not whatever the field had before.
		OperationLog.getInstance().addOperationLog(CatalogElementType.CALC_FIELD, calcField.getId(),
				calcField.getAlias(), "", OperationType.DATASOURCES_CALC_FIELD_UPDATE);
	}
}
