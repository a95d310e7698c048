/*
 * Calculates, after the query, the output columns whose values come from calculated fields or
 * attributes that are not built into the SQL. For each such column it parses the field's preview
 * expression text once per row with CalcExprLexer and CalcExprParser, and writes the result into
 * that row's cell. The parser is handed this Calculator, so it can call executeFunction and read
 * row, column, pageNum and resultStore as the current position. Function objects are loaded by
 * reflection and cached by name, so an instance carries state across calls.
 */
package quararix.freequery.querydata;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.querydata.calc.CalcExprLexer;
import quararix.freequery.querydata.calc.CalcExprParser;
import quararix.freequery.querydata.calc.func.CalcFunction;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.report.ReportField;

public class Calculator {
	/**
	 * The row and column being calculated, set by calculate's loops and read by functions through
	 * the getters.
	 */
	private int row;
	private int column;
	private int pageNum;
	private DBSQLResultStore resultStore;
	/**
	 * Function instances cached by upper-case name; the cache outlives a single calculate call.
	 */
	private Map<String,CalcFunction> funcs = new HashMap<String,CalcFunction>();
	

	
	
	public void calculate(DBSQLResultStore resultStore,int pageNum,GridData data)
	{
		try
		{
			this.pageNum = pageNum;
			this.resultStore = resultStore;
			List<ReportField> outputs = resultStore.getBusinessViewState().getOutputFields();
			// The column index serves both the output field list and the cell position within each
			// row of data.
			for(column = 0;column < outputs.size();column ++)
			{
				BusinessViewOutputFieldBO output = outputs.get(column).getBusinessViewField();
				// Only these three field kinds are evaluated here; every other output column keeps
				// the value the query returned.
				if(output.getReferencedField() instanceof BusinessViewCalcFieldBO  || output.getReferencedField() instanceof CalcFieldBO
						|| output.getReferencedField() instanceof BusinessAttributeBO)
				{
					String expr= "";
					if(output.getReferencedField() instanceof BusinessViewCalcFieldBO){
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO)output.getReferencedField();
						// Fields marked to be built into SQL are skipped, leaving their cells as
						// returned.
						if(calcField.isBuildSql())
							continue;
						expr = calcField.getExpression().getPreviewText();
					}
					else if(output.getReferencedField() instanceof CalcFieldBO){
						CalcFieldBO calcField = (CalcFieldBO)output.getReferencedField();
						if(calcField.getIsBuildSql())
							continue;
						expr = calcField.getExpression().getPreviewText();
					}
					else if(output.getReferencedField() instanceof BusinessAttributeBO){
						BusinessAttributeBO attField = (BusinessAttributeBO)output.getReferencedField();
						if(attField.getIsBuildSql())
							continue;
						expr = attField.getExpression().getPreviewText();
					}
					
					
					// A new lexer and parser are made for each row, since evaluating reads the
					// current row through this Calculator.
					for(row = 0;row < data.getRowsCount();row ++)
					{
						expr = expr.trim();
						CalcExprLexer lexer = new CalcExprLexer(new StringReader(expr));
						CalcExprParser parser = new CalcExprParser(lexer);
						parser.setCalculator(this);
						parser.setExpr(expr);
						Object value = parser.expr();
						List<CellData> rowData = data.getData().get(row);
						// A StringBuilder result goes into the string value, an Integer into the
						// int value and a Double into the double value. Any other type sets only
						// the display text, and a null result gives a null display value.
						if(value instanceof StringBuilder) 
							rowData.get(column).setStringValue(value.toString());
						else if(value instanceof Integer) 
							rowData.get(column).setIntValue((Integer)value);
						else if(value instanceof Double) 
							rowData.get(column).setDoubleValue((Double)value);						
						rowData.get(column).setDisplayValue(value==null?null:value.toString());
					}
					
				}
			}
		}catch(RecognitionException e){
			// Parse errors carry "line:column" of the failing token as detail.
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR,e).setDetail(e.getLine()+":"+e.getColumn());
		}
		catch(TokenStreamException e){
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR,e);
		}
	}
	

	
	
	
	
	
	
	/**
	 * Function names are upper-cased before lookup. For example, "sum" looks up "SUM", and on a
	 * miss loads class quararix.freequery.querydata.calc.func.SUM and caches the new instance. Any
	 * failure to load, instantiate or cast throws EXPR_PARSE_ERROR without the cause.
	 */
	public Object executeFunction(String text,List<Object> args)
	{
		text = text.toUpperCase();
		CalcFunction func = funcs.get(text);
		if(func == null)
		{
			try{
				func = (CalcFunction) Class.forName("quararix.freequery.querydata.calc.func."+text).newInstance();
			}catch(Exception e)
			{
				throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR);
			}
			funcs.put(text, func);
		}
		
		return func.execute(this, args);
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}



	public DBSQLResultStore getResultStore() {
		return resultStore;
	}



	public void setResultStore(DBSQLResultStore resultStore) {
		this.resultStore = resultStore;
	}
}
