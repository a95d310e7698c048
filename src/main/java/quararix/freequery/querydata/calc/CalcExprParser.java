/*
 * Parses and evaluates arithmetic and string-concatenation expressions in one pass, returning the
 * computed value rather than a syntax tree. expr handles + and -, taking each operand from mexpr;
 * mexpr handles * and / over atom; atom reads numbers, strings, parenthesised subexpressions and
 * function calls. Values flow as Integer, Double or StringBuilder and are combined by plus, minus,
 * mul and div. Function calls are passed to the Calculator, so setCalculator must be called before
 * parsing any expression that contains one.
 */
package quararix.freequery.querydata.calc;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.querydata.Calculator;

public class CalcExprParser extends LLkParser       implements CalcExprParserTokenTypes
 {

/**
 * Used only by atom to run FUNC calls; if it is left null, the first function call fails.
 */
private Calculator calculator;

public Calculator getCalculator() {
	return calculator;
}

public void setCalculator(Calculator calculator) {
	this.calculator = calculator;
}

/**
 * Expression text, used only to build the error detail in reportError.
 */
private String expr;

public String getExpr() {
	return expr;
}

public void setExpr(String expr) {
	this.expr = expr;
}

@Override
public void reportError(RecognitionException error) {
	// Because this throws, parsing stops at the first syntax error instead of recovering, and the
	// message carries the position plus the whole expression text.
	throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail("\nat line:"+error.getLine()+" column:"+error.getColumn()+"\n"+expr);
}

/**
 * A null right operand, as produced by an empty expr, returns left unchanged. A StringBuilder on
 * the left is appended to in place and returned. A number followed by a string is inserted at the
 * front, so 2 + "ab" gives "2ab". Two Integers stay Integer, and mixed operands widen to Double,
 * so 1 + 2.5 gives 3.5.
 */
public Object plus(Object left,Object right)
{
	if(right==null) return left;
	if(left instanceof StringBuilder) return ((StringBuilder)left).append(right);
	if(left instanceof Integer)
	{
		if(right instanceof Integer) return (Integer)left+(Integer)right;
		if(right instanceof Double) return (Integer)left+(Double)right;
		// Any right operand that is neither Integer nor Double is cast to StringBuilder here.
		return ((StringBuilder)right).insert(0, left);
	}
	if(left instanceof Double)
	{
		if(right instanceof Integer) return (Double)left+(Integer)right;
		if(right instanceof Double) return (Double)left+(Double)right;
		return ((StringBuilder)right).insert(0, left);
	}
	throw new IllegalArgumentException(left+":"+right);
}

/**
 * Accepts numeric operands only; a string on either side ends in IllegalArgumentException. For
 * example, 5 - 1.5 gives 3.5.
 */
public Object minus(Object left,Object right)
{
	if(right==null) return left;
	if(left instanceof Integer)
	{
		if(right instanceof Integer) return (Integer)left-(Integer)right;
		if(right instanceof Double) return (Integer)left-(Double)right;
	}
	else if(left instanceof Double)
	{
		if(right instanceof Integer) return (Double)left-(Integer)right;
		if(right instanceof Double) return (Double)left-(Double)right;
	}
	throw new IllegalArgumentException(left+":"+right);
}

/**
 * Same type rules as minus: Integer*Integer stays Integer, so 3*4 gives 12, while any Double
 * operand yields a Double.
 */
public Object mul(Object left,Object right)
{
	if(right==null) return left;
	if(left instanceof Integer)
	{
		if(right instanceof Integer) return (Integer)left*(Integer)right;
		if(right instanceof Double) return (Integer)left*(Double)right;
	}
	else if(left instanceof Double)
	{
		if(right instanceof Integer) return (Double)left*(Integer)right;
		if(right instanceof Double) return (Double)left*(Double)right;
	}
	throw new IllegalArgumentException(left+":"+right);
}

/**
 * Integer/Integer truncates, so 7/2 gives 3, while 7/2.0 gives 3.5; an integer divide by zero
 * throws ArithmeticException.
 */
public Object div(Object left,Object right)
{
	if(right==null) return left;
	if(left instanceof Integer)
	{
		if(right instanceof Integer) return (Integer)left/(Integer)right;
		if(right instanceof Double) return (Integer)left/(Double)right;
	}
	else if(left instanceof Double)
	{
		if(right instanceof Integer) return (Double)left/(Integer)right;
		if(right instanceof Double) return (Double)left/(Double)right;
	}
	throw new IllegalArgumentException(left+":"+right);
}

/**
 * Wraps the token text unchanged in a new StringBuilder, so each string literal gets its own
 * builder for plus to append to.
 */
public StringBuilder unescape(String s)
{
	return new StringBuilder(s);
}


/**
 * Lookahead depth k; the public constructors fix it at 1, which is all the single-token switches
 * below need.
 */
protected CalcExprParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

public CalcExprParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected CalcExprParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public CalcExprParser(TokenStream lexer) {
  this(lexer,1);
}

public CalcExprParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
}

/*
 * 用于计算包含 单双精度值 和 字符串 的 加减表达式
 */
	public final  Object  expr() throws RecognitionException, TokenStreamException {		Object o=null;
		
		// The loop folds left, so 10-3-2 evaluates as (10-3)-2 = 5. At end of input the expression
		// is empty and returns null.
		Object r=null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LPAREN:
			case FUNC:
			case DOUBLE:
			case STRING:
			{
				r=mexpr();
				{
				_loop236:
				do {
					switch ( LA(1)) {
					case PLUS:
					{
						match(PLUS);
						o=mexpr();
						r=plus(r,o);
						break;
					}
					case MINUS:
					{
						match(MINUS);
						o=mexpr();
						r=minus(r,o);
						break;
					}
					default:
					{
						break _loop236;
					}
					 }
					
				} while (true);
				}
				break;
			}
			case EOF:
			{
				match(Token.EOF_TYPE);
				break;
			}
			default:
			{
				// Any other leading token is a syntax error, which the catch block passes to
				// reportError.
				throw new NoViableAltException(LT(1), getFilename());
			}
			 }
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		return r;
	}
	
	/**
	 * Binds tighter than expr, so 2+3*4 gives 14, and folds left, so 8/2/2 gives 2.
	 */
	public final  Object  mexpr() throws RecognitionException, TokenStreamException {		Object r=null;
		
		Object a=null;
		
		try {      // for error handling
			r=atom();
			{
			_loop242:
			do {
				switch ( LA(1)) {
				case MUL:
				{
					match(MUL);
					a=atom();
					r=mul(r,a);
					break;
				}
				case DIV:
				{
					match(DIV);
					a=atom();
					r=div(r,a);
					break;
				}
				default:
				{
					break _loop242;
				}
				 }
				
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
		return r;
	}
	
	public final  Object  atom() throws RecognitionException, TokenStreamException {		Object r=null;
		
		Token  d = null;
		Token  s = null;
		Token  func = null;
		Object a=null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case DOUBLE:
			{
				d = LT(1);
				match(DOUBLE);
				// A number token containing a dot becomes a Double and any other becomes an
				// Integer, so "3" gives 3 and "3.0" gives 3.0.
				if((d.getText().indexOf('.')>=0))
				r=Double.parseDouble(d.getText());
				else r=Integer.parseInt(d.getText());
				break;
			}
			case STRING:
			{
				s = LT(1);
				match(STRING);
				r=unescape(s.getText());
				break;
			}
			case LPAREN:
			{
				match(LPAREN);
				// Recursing into expr restarts precedence, so (2+3)*4 gives 20.
				r=expr();
				match(RPAREN);
				break;
			}
			case FUNC:
			{
				func = LT(1);
				match(FUNC);
				// Each argument is a full expr, separated by commas; if ")" follows immediately,
				// the list stays empty.
				List<Object> params=new ArrayList<Object>();match(LPAREN);
				{
				switch ( LA(1)) {
				case EOF:
				case LPAREN:
				case FUNC:
				case DOUBLE:
				case STRING:
				{
					{
					a=expr();
					params.add(a);
					}
					{
					_loop246:
					do {
						if ((LA(1)==COMMA)) {
							match(COMMA);
							{
							a=expr();
							params.add(a);
							}
						}
						else {
							break _loop246;
						}
						
					} while (true);
					}
					break;
				}
				case RPAREN:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				 }
				}
				match(RPAREN);
				// The token text is used as the function name, and the calculator's result becomes
				// this atom's value.
				r=calculator.executeFunction(func.getText(), params);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			 }
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
		return r;
	}
	
	
	/**
	 * Indexed by token type, so PLUS = 4 names "PLUS"; it supplies token names for error messages.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"PLUS",
		"MINUS",
		"MUL",
		"DIV",
		"DOUBLE",
		"STRING",
		"LPAREN",
		"RPAREN",
		"FUNC",
		"COMMA",
		"NEWLINE",
		"SPACE",
		"ESC"
	};
	
	/**
	 * Recovery sets that expr, mexpr and atom pass to recover.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 10240L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 10288L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 10480L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	
	}
