/*
 * Copies rows from base tables, views or business views into intermediate tables that live in
 * union data sources or cache data sources, and supplies the catalog lookups and field metadata
 * used to define those tables. fillData picks the fill path from the source type. Both fill paths
 * optionally empty the target with clearTable, then stream rows of CellData into insertDataGrid.
 * insertDataGrid chooses a load strategy from the target driver type: batched JDBC inserts for
 * most databases, a CSV file with LOAD DATA for Infobright, a CSV file with COPY for Vertica, and
 * an in-memory CSV insert for ClickHouse. The single shared instance keeps, in a field, the
 * parameter values from its most recent business view state build.
 */
package quararix.freequery.client.uniondata;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.store.SQLResultStore;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.ResAudit;
import quararix.freequery.repository.TempTable;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.uniondata.DBField;
import quararix.freequery.uniondata.SQLHelper;
import quararix.freequery.util.ClickHouseUtil;
import quararix.freequery.util.DBSQLUtil;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.pool.BusinessViewBOPool;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class UnionDataService implements IModule{

	/**
	 * Eagerly created singleton. Every caller of getInstance shares this one object, including its
	 * paramvalues field.
	 */
	private static UnionDataService instance = new UnionDataService();
	
	public static UnionDataService getInstance() {
		return instance;
	}

	/**
	 * Replaced with a new list on each buildViewState call. It holds the parameter values, in
	 * output-parameter order, from the latest state built on this shared instance.
	 */
	private ArrayList<String> paramvalues = new ArrayList<String>();

	@Override
	public void activate() {

	}

	/**
	 * 返回联合数据源及企业缓存列表
	 * @return
	 */
	public List<ICatalogElement> getUnionDatasourceElements() {
		// Looks only at the direct children of the DATASOURCES catalog node and keeps those typed
		// UNIONDATASOURCE or QUARARIX_CACHE. Any other data source type is dropped.
		List<ICatalogElement> result=new ArrayList<ICatalogElement>();
		ICatalogTreeModule catalogTreeModule=FreeQueryModule.getInstance().getCatalogTreeModule();
		List<? extends ICatalogElement> elements= catalogTreeModule.getAllElementsByParentId("DATASOURCES", "DATASOURCES");
		for (ICatalogElement element : elements) {
			String elementType=element.getType();
			if ("UNIONDATASOURCE".equals(elementType) || "QUARARIX_CACHE".equals(elementType)) {
				result.add(element);
			}
		}
		return result;
	}
	
	/**
	 * 获取联合数据源或企业缓存下的中间表列表
	 * @param dsId 联合数据源id
	 * @param schema 中间表Schema
	 */
	public List<TempTable> getTempTables(String dsId,String schema) {
		return FreeQueryDAOFactory.getTempTableDAO().getTempTablesByDsAndSchema(dsId,schema);
	}

	public List<ICatalogElement> getTempTablesWithPurview(String schema,String type) {

		List<? extends ICatalogElement> queryCatalogElement = new ArrayList<ICatalogElement>();
		List<ICatalogElement>  result=new ArrayList<ICatalogElement> ();
		ICatalogTreeModule cataLogTreeModeule=FreeQueryModule.getInstance().getCatalogTreeModule();
		// Asks the catalog for the schema's children filtered by the given purview type, then
		// keeps only BASETABLE entries. The result is empty when nothing matches.
		queryCatalogElement=cataLogTreeModeule.getChildElementsWithPurviewType(schema,type);

			for (ICatalogElement elementSchemas : queryCatalogElement) {
				if(elementSchemas.getType().equals("BASETABLE")){
					result.add(elementSchemas);
				}
			}
			return result;
	}
	public List<ICatalogElement>  getSchemasElementsWithPurviewType(String dsId,String type) {
		List<? extends ICatalogElement> schemasList = new ArrayList<ICatalogElement>();
		ICatalogTreeModule cataLogTreeModeule=FreeQueryModule.getInstance().getCatalogTreeModule();
        // Walks two catalog levels. Children of the data source typed TEMPTABLEWORKSPACE are
        // expanded, and only their SCHEMA children are returned, each filtered by the same purview
        // type.
        List<? extends ICatalogElement> elements = cataLogTreeModeule.getChildElementsWithPurviewType(dsId,type);
        List<ICatalogElement>  result=new ArrayList<ICatalogElement> ();
		for (ICatalogElement element : elements) {
			if(element.getType().equals("TEMPTABLEWORKSPACE")) {
				schemasList=cataLogTreeModeule.getChildElementsWithPurviewType(element.getId(),type);
				for (ICatalogElement elementSchemas : schemasList) {
					if(elementSchemas.getType().equals("SCHEMA"))
					result.add(elementSchemas);
				}
			}
		}
		return result;
	}
	/**
	 * 获取中间表信息
	 * @param tempTableID
	 * @return
	 */
	public TempTable getTempTable(String tempTableID) {
		return FreeQueryDAOFactory.getTempTableDAO().load(tempTableID);
	}

	/**
	 * 创建中间表的元数据
	 * @param table
	 * @param fields
	 * @return
	 */
	public String createTempTable(TempTable table,List<DBField> fields) {
		return FreeQueryDAOFactory.getTempTableDAO().createTempTable(table,fields);
	}
	
	/**
	 * 获取字段列表
	 * @param resId
	 * @param type TempTable中定义
	 * @return
	 */
	public List<DBField> getDBFields(String resId,String type) {
		// The four table or view type strings read fields from the physical table metadata. Every
		// other type, including any unknown string, is treated as a business view id. A null type
		// throws NullPointerException here.
		if(type.equals("BASETABLE") || type.equals("BASEVIEW") || 
				type.equals("BASETABLE_REF") || type.equals("BASEVIEW_REF"))
			return getDBFieldsByBasicTable(resId);
		else
			return getDBFieldsByBusinessView(resId);
	}

	private List<DBField> getDBFieldsByBusinessView(String bvId) {
		// Resolves the business view through the runtime context rather than the pool, so no
		// borrow or return is needed.
		BusinessViewBO bo = MetaDataRuntimeContext.getInstance().searchBusinessView(bvId);
		return getDBFieldsByBizViewBO(bo);
	}

	/**
	 * 根据BusinessViewBO获取输出字段
	 * @param bo
	 * @return
	 */
	public List<DBField> getDBFieldsByBizViewBO(BusinessViewBO bo) {
		List<DBField> fields = new ArrayList<DBField>();
		List<BusinessViewOutputFieldBO> outFields=null;
		List<OutputParameter> outParams=null;
			// One DBField is made per output field, in the view's own order. Name, alias, data
			// type and referenced field type are copied across.
			outFields=bo.getOutputFieldList();
			for (BusinessViewOutputFieldBO outField : outFields) {
				DBField field=new DBField();
				field.setName(outField.getName());
				field.setAlias(outField.getAlias());
				field.setDataType(outField.getDataType());
				field.setReferencedFieldType(outField.getReferencedFieldType());
				// String columns get a fixed length of 255. Every other type gets -1, which leaves
				// length unset for the create SQL builder. For example, an INTEGER field ends up
				// with length -1.
				if (field.getDataType()==ValueType.STRING)
					field.setLength(255);
				else
					field.setLength(-1);
				fields.add(field);
			}
		return fields;
	}

	private List<DBField> getDBFieldsByBasicTable(String tableId) {
		ICatalogTreeModule catalogTreeModule=FreeQueryModule.getInstance().getCatalogTreeModule();
		// The catalog children of the table decide which fields are returned and in what order. A
		// BasicField is kept only when its id matches a child element's id, so fields not present
		// in the catalog are skipped.
		List<? extends ICatalogElement> elements=catalogTreeModule.getChildElements(tableId);
		List<DBField> fields = new ArrayList<DBField>();
		BasicTable table=MetaDataServiceImpl.getInstance().getTable(tableId);
		// An unknown table id yields an empty list rather than an exception.
		if(table !=null){
		for (ICatalogElement element:elements) {
			for (BasicField basicField :table.getFields()) {
				if(element.getId().equals(basicField.getId())){
				DBField field = new DBField();
				field.setName(basicField.getName());
				field.setAlias(basicField.getAlias());
				field.setDataType(basicField.getDataType());
				if (field.getDataType()==ValueType.STRING)
					field.setLength(255);
				else
					field.setLength(-1);
				fields.add(field);
				}
			}
		}
		}
		return fields;
	}
	
	/**
	 * 根据字段列表构建建表SQL
	 * @param dsId
	 * @param schema
	 * @param tableName
	 * @param fields
	 */
	public String buildSQL(String dsId, String schema, String tableName,List<DBField> fields) {
		// Returns null when the data source id is unknown. Otherwise the driver type of that data
		// source selects the DDL dialect inside SQLHelper.
		DataSource ds=DataSourceService.getInstance().getDataSource(dsId);
		if(ds != null)
		return SQLHelper.getCreateSQL(ds.getDriverType(), schema, tableName, fields);
		else
			return null;
	}

	/**
	 * 填数
	 * @param tempTableId
	 */
	public void fillData(String tempTableId) {
		// The same id is loaded twice: as the TempTable record that describes the source, and as
		// the BasicTable that records where the target lives. Either one missing raises
		// TABLE_NOT_EXIST.
		TempTable tempTable=FreeQueryDAOFactory.getTempTableDAO().load(tempTableId);
		if (tempTable==null)
			throw new QuararixException(FreeQueryErrorCode.TABLE_NOT_EXIST);
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tempTableId);
		if (table==null)
			throw new QuararixException(FreeQueryErrorCode.TABLE_NOT_EXIST);
		// The driver type of the target's data source, not of the source, later selects the insert
		// strategy in insertDataGrid.
		DBType tempTableType=table.getDataSource().getDriverType();
		Set<String> resTypes = new HashSet<String>();
		resTypes.add(CatalogElementType.BASETABLE.name());
		resTypes.add(CatalogElementType.BASEVIEW.name());
		resTypes.add(CatalogElementType.BASETABLE_REF.name());
		resTypes.add(CatalogElementType.BASEVIEW_REF.name());
		String resType = tempTable.getResType();
		// Base tables, views and their _REF variants are read row by row from table metadata.
		// Every other resource type is filled as a business view, with no preloaded BO and no
		// parameter overrides.
		if(resTypes.contains(resType)) {
			fillTableOrViewData(tempTable,tempTableType);
		}
		else { 
			fillBizViewData(tempTable,tempTableType,null);
		}
	}

	public void fillTableOrViewData(TempTable tempTable, DBType tempTableType){
		if (tempTable==null)
			throw new QuararixException(FreeQueryErrorCode.TABLE_NOT_EXIST);
		
		ICatalogTreeModule catalogTreeModule=FreeQueryModule.getInstance().getCatalogTreeModule();
		// Both the intermediate table and its source resource must grant REF access. Otherwise
		// assertAccessible stops the fill before any data is touched.
		catalogTreeModule.assertAccessible(tempTable.getId(), PurviewType.REF);
		catalogTreeModule.assertAccessible(tempTable.getResId(), PurviewType.REF);
		
		String tmpId = tempTable.getResId();
		BasicTable tmpTbl = FreeQueryDAOFactory.getBasicTableDAO().load(tmpId);
		if (tmpTbl==null)
			throw new QuararixException(FreeQueryErrorCode.TABLE_NOT_EXIST);
		
		// Clearing happens only after the source table is confirmed to exist, so a missing source
		// never empties the target.
		if(tempTable.isClearBeforeFill())
			clearTable(tempTable);
		
		Iterator<List<CellData>> it = MetaDataServiceImpl.getInstance().getTableDataIterator(tmpId);
		long t1 = System.currentTimeMillis();
		try{
			this.insertDataGrid(it, tempTable, null,tempTableType);
			long t2 = System.currentTimeMillis();
			Logger.getLogger(this.getClass()).info("fillTableOrViewData insertDataGrid time:"+(t2-t1));
		}
		finally{
			// Called in finally so the iterator from getTableDataIterator receives its remove call
			// whether or not the insert threw.
			it.remove();
		}
	}

	public void fillBizViewData(TempTable tempTable, DBType tempTableType, BusinessViewBO businessViewBO){
		fillBizViewData(tempTable,tempTableType,businessViewBO,null);
	}

	public void fillBizViewData(TempTable tempTable, DBType tempTableType, BusinessViewBO businessViewBO,Map<String, IParameter> paramMap){
		if (tempTable==null)
			throw new QuararixException(FreeQueryErrorCode.TABLE_NOT_EXIST);
		
		ICatalogTreeModule catalogTreeModule=FreeQueryModule.getInstance().getCatalogTreeModule();
		catalogTreeModule.assertAccessible(tempTable.getId(), PurviewType.REF);
		
		catalogTreeModule.assertAccessible(tempTable.getResId(), PurviewType.REF);
		// A caller-supplied BO is used as is and is never returned to the pool. Only a BO borrowed
		// here is handed back in finally, so the pool stays balanced even when the audit check or
		// the insert throws.
		boolean needBorrow = businessViewBO==null;
		if(needBorrow)
			businessViewBO=BusinessViewBOPool.getInstance().borrowObject(tempTable.getResId());
		try {
			//未审核的主题不允许填数到中间表
			ResAudit resAudit=FreeQueryDAOFactory.getAuditDAO().getUnAuditResource(tempTable.getResId());
			if (resAudit!=null)
				throw new QuararixException(FreeQueryErrorCode.RESOURCE_NOT_AUDIT);
			if(tempTable.isClearBeforeFill())
				this.clearTable(tempTable);
			BusinessViewState defaultState = buildViewState(businessViewBO,paramMap);
			
			// Setting the page size to Integer.MAX_VALUE puts the whole result into a single page,
			// so page 0 holds every row.
			defaultState.setRowsPerPage(Integer.MAX_VALUE);
			DBSQLResultStoreKey key=new DBSQLResultStoreKey(businessViewBO.getId(), defaultState);
			// The store is fetched from the result store pool by view id and state. For Java
			// queries the data comes from page 0 of the store, otherwise it is re-read from the
			// database.
			SQLResultStore store=(SQLResultStore)DBSQLResultStorePool.getInstance().borrowRequestObject(key);
			Iterator<List<CellData>> it = null;
			if(businessViewBO.isJavaQuery())
			{
			   it = store.getGridData(0).getData().iterator();	
			}
			else
			{
			   it = store.getGridDataFromDatabase().getData().iterator();	
			}
		
			long t1 = System.currentTimeMillis();
			this.insertDataGrid(it, tempTable, businessViewBO,tempTableType);
			long t2 = System.currentTimeMillis();
			Logger.getLogger(this.getClass()).info("fillBizViewData insertDataGrid time:"+(t2-t1));
		} 
		finally{
			if(needBorrow)
				BusinessViewBOPool.getInstance().returnObject(tempTable.getResId(), businessViewBO);
		}
	
	}
	
	public void clearTable(TempTable tempTable){
		DataSource  ds=DataSourceService.getInstance().getDataSource(tempTable.getDsId());
		// Infobright and ClickHouse targets are emptied by dropping and recreating the table
		// instead of truncating it. Targets with an unknown data source take the truncate path.
		if(ds != null && (DBType.INFOBRIGHT==ds.getDriverType() || DBType.CLICK_HOUSE==ds.getDriverType())){
			this.clearInfobrightTable(tempTable);
			return;
		}
		Connection tempTableConn=null;
		PreparedStatement tempTableStat=null;
		try {
			tempTableConn=ConnectionPool.getInstance().getConnection(tempTable.getDsId());
			try {

				// The table name is schema-qualified only when a schema is set, e.g. schema s and
				// name t gives "truncate table s.t".
				StringBuilder deleteSQLStringBuilder=new StringBuilder(" truncate table ");
				if (!StringUtil.isNullOrEmpty(tempTable.getSchema()))
					deleteSQLStringBuilder.append(tempTable.getSchema()).append('.');
				deleteSQLStringBuilder.append(tempTable.getName());

				tempTableStat=JdbcUtil.prepareStatement(tempTableConn, deleteSQLStringBuilder.toString(),ds.getDriverType());
				PreparedStatementWarp.execute(tempTableStat,
					DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(),deleteSQLStringBuilder.toString()));
				tempTableStat.close();
			}
			catch (Exception ex) {// truncate失败时改用delete
				if (tempTableStat!=null)
					tempTableStat.close();
				StringBuilder deleteSQLStringBuilder=new StringBuilder(" delete  from ");
				if (!StringUtil.isNullOrEmpty(tempTable.getSchema()))
					deleteSQLStringBuilder.append(tempTable.getSchema()).append('.');
				deleteSQLStringBuilder.append(tempTable.getName());

				tempTableStat=JdbcUtil.prepareStatement(tempTableConn, deleteSQLStringBuilder.toString(),ds.getDriverType());
				PreparedStatementWarp.execute(tempTableStat,
						DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(),deleteSQLStringBuilder.toString()));
				tempTableStat.close();
			}
		} 
		catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
		}
		finally{
			// Statements are closed again here because the inner paths may throw between prepare
			// and close. Closing an already closed JDBC statement has no effect.
			if(tempTableStat !=null){
				try {
					tempTableStat.close();
				}
				catch (Exception ex) {	}	
			}
			if(tempTableConn !=null){
				try {
					tempTableConn.close();
				}
				catch (Exception ex) {	}	
			}
		}
	}
	/*!
	 * 生成state;
	 */
	private BusinessViewState buildViewState(BusinessViewBO businessViewBO,Map<String, IParameter> paramMap) {
		// A fresh client simple report is created and initialised from the business view so its
		// parameter panel can supply default values. The view state is then built from that
		// report.
		ClientReportView clientReportView = ClientReportService.getInstance().createSimpleReport();
		String reportid=clientReportView.getClientId();
		BusinessViewState state = null;
		ClientReportService.getInstance().initFromBizView(reportid, businessViewBO.getId(), true);
		SimpleReportBO reportBO = ClientReportService.getInstance().getReportObject(reportid);

		String parameterPanelId=reportBO.getParameterPanel().getClientId();
		List<OutputParameter> params = businessViewBO.getOutputParameters();
		paramvalues = new ArrayList<String>();
		for(OutputParameter outputpara : params){
			String paramId = outputpara.getId();
			// When an output parameter's first child id starts with "APPARAM.", that mapped id is
			// used for registration, default lookup and paramMap matching in place of the
			// parameter's own id.
			if( outputpara.getChildren().size()>0 && outputpara.getChildren().get(0).startsWith("APPARAM.") )
				paramId = outputpara.getChildren().get(0); //修改为映射参数ID
			ClientReportService.getInstance().addNewParam(reportid, paramId,outputpara.getAlias());
			//获取参数缺省值
			ArrayList<String> defaultvalue =ClientReportService.getInstance().getParameterPanelService().getParamDefaultValue(parameterPanelId, paramId);
			// The default value list is read as index 0 for the value and index 1 for the display
			// value. Callers supply at least two entries.
			String value=defaultvalue.get(0);
			String displayValue=defaultvalue.get(1);
			// A paramMap entry keyed by the effective parameter id overrides both the value and
			// the display value. Parameters absent from the map keep their defaults, and a null
			// map means defaults for all.
			if(paramMap != null){
				IParameter iParameter = paramMap.get(paramId);
				if(iParameter != null){
					value = iParameter.getValue();
					displayValue = iParameter.getDisplayValue();
				}
			}
			paramvalues.add(value);
			ClientReportService.getInstance().setParamValue(reportid, paramId, value,displayValue);
		}
		state = reportBO.buildViewState(); 
		return state;
	}

	/**
	 * 填数
	 * @param griddata
	 * @param tempTable
	 */
	public void insertDataGrid(GridData griddata, TempTable tempTable, BusinessViewBO businessViewBO,DBType tempTableType) {
		// Convenience overload that streams the rows of an already materialised GridData through
		// the iterator-based insert.
		this.insertDataGrid(griddata.getData().iterator(),tempTable,businessViewBO,tempTableType);
	}

	public void insertDataGrid(Iterator<List<CellData>> it, TempTable tempTable, BusinessViewBO businessViewBO,DBType tempTableType) {
		// Infobright, Vertica and ClickHouse targets are bulk loaded through CSV and return early.
		// All other drivers fall through to parameterised JDBC inserts.
		if (DBType.INFOBRIGHT==tempTableType) {
			insertInfobrightDataGrid(it, tempTable, businessViewBO,tempTableType);
			return;
		}
		
		if (DBType.VERTICA==tempTableType) {
			insertVerticaDataGrid(it, tempTable, businessViewBO,tempTableType);
			return;
		}
		
		if (DBType.CLICK_HOUSE==tempTableType) {
			insertClickHouseDataGrid(it, tempTable, businessViewBO,tempTableType);
			return;
		}
		
		Connection tempTableConn=null;
		PreparedStatement tempTableStat=null;
		List<OutputParameter> params=null;
		// With no rows there is nothing to shape the statement from, so the method returns without
		// opening a connection.
		if (!it.hasNext())
			return;
		try {
			tempTableConn=ConnectionPool.getInstance().getConnection(tempTable.getDsId());
			DataSource  ds=DataSourceService.getInstance().getDataSource(tempTable.getDsId());
			//生成SQL语句
			StringBuilder insertSQLStringBuilder=new StringBuilder(" insert into ");
			if (!StringUtil.isNullOrEmpty(tempTable.getSchema()))
				insertSQLStringBuilder.append(tempTable.getSchema()).append('.');
			insertSQLStringBuilder.append(tempTable.getName());
			insertSQLStringBuilder.append(" values(");
			// The first row fixes the column count. Each of its cells adds "?,", and the trailing
			// comma is then overwritten with ')', so three cells give " insert into t
			// values(?,?,?)". Later rows are assumed to have the same width.
			List<CellData> row=it.next();
			for (int i = 0; i < row.size(); i++) { 
				insertSQLStringBuilder.append("?,");
			}
			insertSQLStringBuilder.setCharAt(insertSQLStringBuilder.length()-1,')');
			tempTableStat=JdbcUtil.prepareStatement(tempTableConn, insertSQLStringBuilder.toString(),ds.getDriverType());

			int batch = 0;
			long count = 0;
			while (true) {
				for (int j = 0; j < row.size(); j++){
					// Parameters are bound by cell type with 1-based JDBC indexes. NaN doubles and
					// UNKNOWN cells become SQL NULL, null dates bind null, and date values are
					// converted to the java.sql type matching DATE, TIME or DATETIME. Any other
					// type is bound as a string.
					CellData tempCell=row.get(j);
					if (tempCell.getType()==ValueType.INTEGER ){
						if(Double.isNaN(tempCell.getIntValue()))
							tempTableStat.setNull(j+1, Types.INTEGER);
						else
							tempTableStat.setInt(j+1, tempCell.getIntValue());
					}
					else if (tempCell.getType()==ValueType.DOUBLE ){
						if(Double.isNaN(tempCell.getDoubleValue()))
							tempTableStat.setNull(j+1, Types.DOUBLE);
						else
							tempTableStat.setDouble(j+1, tempCell.getDoubleValue());
					}
					else if (tempCell.getType()==ValueType.UNKNOWN )
						tempTableStat.setNull(j+1, Types.BIT);
					else if (tempCell.getType()==ValueType.DATE ){
						if(tempCell.getDateValue()==null)
							tempTableStat.setDate(j+1, null);
						else
						tempTableStat.setDate(j+1, new java.sql.Date(tempCell.getDateValue().getTime()));
					}
					else if (tempCell.getType()==ValueType.TIME ){
						if(tempCell.getDateValue()==null)
							tempTableStat.setTime(j+1, null);
						else
						tempTableStat.setTime(j+1, new java.sql.Time(tempCell.getDateValue().getTime()));
					}
					else if (tempCell.getType()==ValueType.DATETIME ){
						if(tempCell.getDateValue()==null)
							tempTableStat.setTimestamp(j+1, null);
						else
						tempTableStat.setTimestamp(j+1, new java.sql.Timestamp(tempCell.getDateValue().getTime()));
					}
					else
						tempTableStat.setString(j+1, tempCell.getStringValue());
				}
				// Teradata targets execute one insert per row and log each one against the
				// business view's data source alias, or against the system log when there is no
				// BO. Every other driver is batched.
				if (tempTableType==DBType.TERADATA || tempTableType==DBType.TERADATA_V12)  
					PreparedStatementWarp.executeUpdate(tempTableStat, businessViewBO == null
						? DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(),insertSQLStringBuilder.toString())
						: DBSQLUtil.createSQLLog((businessViewBO.getDataSource()!=null)?businessViewBO.getDataSource().getAlias():"system", 
								businessViewBO.getId(),FreeQueryModule.getInstance().getStateModule(),insertSQLStringBuilder.toString()));
				else{
					tempTableStat.addBatch();
					batch++;
					// Batches run every getBatchSize rows and the running total is logged. For
					// example, 450 rows run batches at rows 200 and 400 and leave 50 rows for the
					// final executeBatch after the loop.
					if (batch == this.getBatchSize()) {
						count += batch;
						PreparedStatementWarp.executeBatch(tempTableStat,
						DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(),insertSQLStringBuilder.toString()));
						Logger.getLogger(this.getClass()).info(count);
						batch = 0;
					}
				}
				if (it.hasNext()) {
					row=it.next();
				} else {
					break;
				}
			}
			// Sends the last partial batch, which the in-loop check never reaches when the row
			// count is not a multiple of the batch size. On Teradata batch stays 0, so this is
			// skipped.
			if (batch > 0) 
				tempTableStat.executeBatch();
			tempTableStat.close();
		}
		catch (Exception e){
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
		}
		finally{
			if(tempTableStat !=null){
				try {
					tempTableStat.close();
				}
				catch (Exception ex) {	}	
			}
			if(tempTableConn !=null){
				try {
					tempTableConn.close();
				}
				catch (Exception ex) {	}	
			}
		}
	}
	
	private void clearInfobrightTable(TempTable tempTable) {
		Connection conn = null;
		PreparedStatement prep = null;
		try {
			StringBuilder buff = new StringBuilder();
			// Drops the target and immediately re-runs the table's stored creation SQL
			// (tempTable.getSql) on the same connection, which leaves an empty table with the
			// original definition. If the drop succeeds but the create fails, the table is left
			// missing.
			buff.append("drop table ");
			String schema = tempTable.getSchema();
			if (!StringUtil.isNullOrEmpty(schema)) {
				buff.append(schema).append(".");
			}
			buff.append(tempTable.getName());
			String dsId = tempTable.getDsId();
			conn = ConnectionPool.getInstance().getConnection(dsId);
			DataSource  ds=DataSourceService.getInstance().getDataSource(tempTable.getDsId());
			prep = JdbcUtil.prepareStatement(conn, buff.toString(),ds.getDriverType());
			PreparedStatementWarp.execute(prep,
					DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(),buff.toString()));
			prep.close();
			prep = null;
			String sql = tempTable.getSql();
			prep = JdbcUtil.prepareStatement(conn, sql,ds.getDriverType());
			PreparedStatementWarp.execute(prep,
					DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(),sql));
		
		}
		catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
		}
		finally{
			DbUtil.closeDBObject(null,prep, conn);
		}
	}
	
	public void insertInfobrightDataGrid(Iterator<List<CellData>> it,
			TempTable tempTable, BusinessViewBO businessViewBO,DBType tempTableType) {
		// Does nothing unless there is at least one row, a target table, and an Infobright driver
		// type. This keeps generateCSV's first unconditional next call valid.
		if (it==null || !it.hasNext() || tempTable==null || DBType.INFOBRIGHT != tempTableType)
			return;
		String delimiter = ",";
		// 产生csv文件
		File csvFile = null;
		try {
			// deleteOnExit is a fallback. The finally block deletes the file as soon as the load
			// finishes or fails.
			csvFile = File.createTempFile("tempTableData_", "_csv");
			csvFile.deleteOnExit();
		}
		catch (IOException e) {
			throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR,e);
			
		}
		// The file is written in GBK, and the same charset name is passed to CHARACTER SET in the
		// load statement, so the bytes and their declared encoding match.
		String charset = "gbk";
		this.generateCsvFile(tempTableType,it, delimiter, csvFile, Charset.forName(charset));
		// 加载csv文件到中间表
		String tableName = tempTable.getName();
		String schema = tempTable.getSchema();
		if(!StringUtil.isNullOrEmpty(schema))
			tableName = schema+"."+tableName;
		String fieldsEscaped = "\\";
		String fieldsSeparator = delimiter;
		String fieldsEnclosed = "\"";
		// println in generateCSV ends lines with the platform line separator, so the same value is
		// used for LINES TERMINATED BY.
		String linesSeparator = System.getProperty("line.separator");
		Connection dbConn = null;
		Statement dbStat = null;
		try {
			String csvFilePath = csvFile.getCanonicalPath();

			StringBuffer sb = new StringBuffer();
			// Backslashes in the path and escape character are doubled for the SQL string literal.
			// For example, a Windows path C:\tmp\a_csv is written as C:\\tmp\\a_csv, and the
			// escape character becomes '\\', which the server reads as one backslash.
			sb.append("LOAD DATA LOCAL INFILE '")
						.append(StringUtil.replace(csvFilePath, "\\", "\\\\"))
						.append("' INTO TABLE ").append(tableName)
						.append(" CHARACTER SET '").append(charset)
						.append("' FIELDS ESCAPED BY '")
						.append(StringUtil.replace(fieldsEscaped, "\\", "\\\\"))
						.append("' TERMINATED BY '")
						.append(fieldsSeparator).append("'")
						.append(" ENCLOSED BY '")
						.append(StringUtil.replace(fieldsEnclosed, "\\", "\\\\"))
						.append("' LINES TERMINATED BY '").append(linesSeparator)
						.append("'");


			String sql = sb.toString();

			dbConn = ConnectionPool.getInstance().getConnection(
					tempTable.getDsId());
			dbStat = dbConn.createStatement();

			Logger.getLogger(this.getClass()).debug(sql);
			dbStat.executeUpdate(sql);

		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
		} finally {
			csvFile.delete();
			DbUtil.closeDBObject(null, dbStat, dbConn);
		}
	}
	
	
	/*
	 * vertica: 先生成csv文件,再通过COPY ... FROM LOCAL加载到中间表;
	 */

	public void insertVerticaDataGrid(Iterator<List<CellData>> it, TempTable tempTable, BusinessViewBO businessViewBO,DBType tempTableType) {
		// Same guard as the Infobright path: no rows, no table, or a non-Vertica type returns
		// without creating a file.
		if (it==null || !it.hasNext() || tempTable==null || DBType.VERTICA != tempTableType)
			return;
		String delimiter = ",";
		// 产生csv文件
		File csvFile = null;
		try {
			csvFile = File.createTempFile("tempTableData_", "_csv");
			csvFile.deleteOnExit();
		}
		catch (IOException e) {
			throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR,e);
			
		}
		// Vertica data is written as UTF-8. Date and text fields quoted by handlerCellValue match
		// the ENCLOSED BY '"' clause of the COPY statement.
		this.generateCsvFile(tempTableType,it, delimiter, csvFile, Charset.forName("UTF-8"));
		// 加载csv文件
		String tableName = tempTable.getName();
		String schema = tempTable.getSchema();
		if(!StringUtil.isNullOrEmpty(schema))
			tableName = schema+"."+tableName;
		
		Connection dbConn = null;
		Statement dbStat = null;
		try {
			String csvFilePath = csvFile.getCanonicalPath();
			String sql = getVerticaLoadDataSql(tableName, csvFilePath);

			dbConn = ConnectionPool.getInstance().getConnection(tempTable.getDsId());
			dbStat = dbConn.createStatement();

			Logger.getLogger(this.getClass()).debug(sql);
			// The affected-row count is only logged, not checked against the number of rows
			// written.
			int update = dbStat.executeUpdate(sql);
			Logger.getLogger(this.getClass()).debug("load data to vertica,executeUpdate rows:"+update);

		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
		} finally {
			csvFile.delete();
			DbUtil.closeDBObject(null, dbStat, dbConn);
		}
	}

	private String getVerticaLoadDataSql(String tempTableName, String filePath){
		StringBuffer sb = new StringBuffer();
		// COPY ... FROM LOCAL reads the file on the client side. NULL '' makes empty fields load
		// as NULL, and the delimiter is fixed to a comma to match the delimiter passed to
		// generateCsvFile.
		sb.append("COPY ").append(tempTableName)
		.append(" FROM LOCAL '")
		.append(StringUtil.replace(filePath, "\\", "\\\\"))
		.append("' delimiter  ','  NULL ''  ENCLOSED BY '\"'");
		
		return sb.toString();
		
	}
	
	private void generateCsvFile(DBType tempTableType,Iterator<List<CellData>> it, String delimiter,
			File csvFile, Charset charset) {
		try {
			OutputStream os = new FileOutputStream(csvFile);
			PrintWriter pw = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(os, charset)), false);
			// generateCSV flushes the PrintWriter after the last row, so all buffered text reaches
			// the file stream before it is closed here. Any write error is wrapped as
			// UNKOWN_ERROR.
			generateCSV(tempTableType,it, delimiter, pw);
			os.close();
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR,e);
		}

	}

	private void generateCSV(DBType tempTableType, Iterator<List<CellData>> it, String delimiter,
			PrintWriter pw) {
		List<CellData> row;
		// Calls next without checking hasNext first. Every caller rejects empty iterators before
		// reaching here.
		row = it.next();
		long count = 0;
		while (true) {
			for (int i = 0; i < row.size(); i++) {
				// The delimiter goes between cells only, so a row of three cells prints a,b,c
				// followed by a line break.
				if (i > 0) {
					pw.print(delimiter);
				}
				CellData cell = row.get(i);
				handlerCellValue(cell,tempTableType, pw);
			}
			pw.println();
			// Flushes every 1000 rows to bound how much text sits in the buffer. The final flush
			// happens when the iterator runs out.
			if(++count%1000==0){
				pw.flush();
			}
			if (it.hasNext()) {
				row = it.next();
			} else {
				pw.flush();
				break;
			}
		}
	}

	private void handlerCellValue(CellData cell,DBType tempTableType, PrintWriter pw) {
		// When the driver type is set to auto-convert NULLs (per ClickHouseUtil), a cell that is
		// null, holds a null value, or prints as an empty string is written as the type-specific
		// replacement value. The formatting below is then skipped.
		if (!(!cell.isNull() && cell.getValue() != null && !StringUtil
				.isNullOrEmpty(cell.getValue().toString())) && ClickHouseUtil.isAutoConvertNULL(tempTableType) ){
			pw.print(ClickHouseUtil.getConvertedNULLValue(cell.getType()));
			return;
		}
		
		switch (cell.getType()) {
		case INTEGER:
			pw.print(cell.getIntValue());
			break;
		case DOUBLE:
			pw.print(cell.getDoubleValue());
			break;
		case DATE:
			if (cell.getDateValue() != null) {
				// Dates print as quoted yyyy-MM-dd and datetimes as quoted yyyy-MM-dd HH:mm:ss. A
				// null date prints nothing, leaving an empty field between delimiters.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				pw.print("\""+df.format(cell.getDateValue())+"\"");
			} else
				pw.print("");
			break;
		case DATETIME:
			if (cell.getDateValue() != null) {
				DateFormat dateFormatdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				pw.print("\""+dateFormatdf.format(cell.getDateValue())+"\"");
			} else
				pw.print("");
			break;
		default:
			
			// Falls back to the display value when the cell has no string value.
			String txt = cell.getStringValue() == null ? cell.getDisplayValue() : cell.getStringValue();
			// ClickHouse strings are always quoted, with embedded quotes doubled. For example, a"b
			// becomes "a""b".
			if(tempTableType==DBType.CLICK_HOUSE){
				if(txt != null){
					txt = txt.replace("\"", "\"\"");
				}
				txt ="\""+txt +"\"";
			}else{
			// For other targets a value is quoted only when it contains a comma, a quote, CR or
			// LF. Quotes are backslash-escaped and each LF gets a preceding backslash, so x,"y"
			// becomes "x,\"y\"".
			if (txt != null
					&& (txt.indexOf(",") != -1
							|| txt.indexOf("\"") != -1
							|| txt.indexOf("\r\n") != -1
							|| txt.indexOf("\n") != -1 || txt.indexOf("\r") != -1)) {
				txt = txt.replace("\"", "\\\"");
				txt = txt.replace("\n","\\\n");
				txt ="\""+txt +"\"";
			}
				
			
			}
			pw.print(txt);
			break;
		}
	
	}
	
	public void insertClickHouseDataGrid(Iterator<List<CellData>> it, TempTable tempTable, BusinessViewBO businessViewBO,DBType tempTableType) {
		if (it==null || !it.hasNext() || tempTable==null || DBType.CLICK_HOUSE != tempTableType)
			return;

		String tableName = tempTable.getName();
		String schema = tempTable.getSchema();
		if(!StringUtil.isNullOrEmpty(schema))
			tableName = schema+"."+tableName;
		String delimiter = ",";
		
		// The whole statement is built in memory: an insert header ending in "format CSV" and a
		// line break, followed by every CSV row. Memory use therefore grows with the number of
		// rows sent.
		Writer out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		pw.print("insert into ");
		pw.print(tableName);
		pw.println("  format CSV ");
		
		this.generateCSV(tempTableType,it, delimiter, pw);
		
		Connection dbConn = null;
		Statement dbStat = null;
		try {
			String sql = out.toString();
			
			dbConn = ConnectionPool.getInstance().getConnection(tempTable.getDsId());
			dbStat = dbConn.createStatement();
			// Sent through a plain Statement because the row data is inline in the SQL text rather
			// than bound as parameters.
			int update = dbStat.executeUpdate(sql);
			Logger.getLogger(this.getClass()).debug("insert into with format CSV to clickhouse,executeUpdate rows:"+update);

		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
		} finally {
			DbUtil.closeDBObject(null, dbStat, dbConn);
		}
	}
	
	/**
	 * Fixed at 200 rows per JDBC batch. insertDataGrid compares its running batch counter against
	 * this value.
	 */
	public int getBatchSize(){
		return 200;
	}
}
