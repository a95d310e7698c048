/*
 * Evaluates a calculated field for one result row. It writes the expression as text with the row's
 * numeric values substituted, parses that text with the calc expression parser, and appends the
 * result to the row as a new cell.
 */
package quararix.freequery.metadata;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.calc.CalcExprLexer;
import quararix.freequery.querydata.calc.CalcExprParser;

public class SimpleJavaQueryDataCalcFieldEvaluator {
	public static void evaluate(List<String> header, List<CellData> row, Expression exp) {
		// The text carries values rather than column names, so the parser needs no row context.
		String expStr = expToString(header, row, exp, new StringBuilder()).toString();
		CellData cell = new CellData();
		CalcExprLexer lexer = new CalcExprLexer(new StringReader(expStr));
		CalcExprParser parser = new CalcExprParser(lexer);
		parser.setExpr(expStr);
		Object value = null;
		try {
			// Parse errors are logged and leave value null.
			value = parser.expr();
		} catch (RecognitionException e) {
			Logger.getLogger(SimpleJavaQueryDataCalcFieldEvaluator.class).error(e.getMessage(), e);
		} catch (TokenStreamException e) {
			Logger.getLogger(SimpleJavaQueryDataCalcFieldEvaluator.class).error(e.getMessage(), e);
		}
		cell.setDoubleValue((Double)value);
		// The new cell goes after the existing cells, so the row grows by one.
		row.add(cell);
	}

	/**
	 * Writes each field item as the double value of the column whose header equals the field name;
	 * every matching column is appended, and nothing if no header matches. Other items contribute
	 * their SQL text, e.g. header [PRICE, QTY] with values 2.0 and 3.0 turns PRICE * QTY into 2.0
	 * * 3.0 when the operator text carries those spaces.
	 */
	public static StringBuilder expToString(List<String> header, List<CellData> row, Expression exp, StringBuilder buff) {
		for(IExpressionItem item : exp.getExpressionItems()) {
			if(item instanceof JavaQueryFieldBO) {
				JavaQueryFieldBO field = (JavaQueryFieldBO)item;
				for(int i=0; i<header.size(); i++) {
					if(field.getName().equals(header.get(i))) {
						buff.append(row.get(i).getDoubleValue());
					}
				}
			} else {
				buff.append(item.getSQLPart().getSqlStr());
			}
		}
		return buff;
	}
}
