/*
 * Feeds strings to CalcExprLexer and renders each token as NAME:text until EOF. It checks
 * operators, numbers, parentheses, function names and quoted strings with escapes, and that an
 * unknown character or an unclosed string throws TokenStreamException.
 */
package quararix.freequery.querydata.calc;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import antlr.Token;
import antlr.TokenStreamException;

public class CalcExprLexerTest implements CalcExprParserTokenTypes {

	/**
	 * Indexed by the token type from CalcExprParserTokenTypes; blank entries are types this test
	 * does not print.
	 */
	private static final String[] NAMES = { "", "EOF", "", "", "PLUS", "MINUS", "MUL", "DIV", "DOUBLE", "STRING",
			"LPAREN", "RPAREN", "FUNC", "COMMA" };

	private static String lex(String expr) throws TokenStreamException {
		CalcExprLexer lexer = new CalcExprLexer(new StringReader(expr));
		StringBuilder buff = new StringBuilder();
		// Whitespace, tabs and line breaks between tokens produce no tokens.
		for (Token t = lexer.nextToken(); t.getType() != EOF; t = lexer.nextToken())
			buff.append(NAMES[t.getType()]).append(':').append(t.getText()).append(' ');
		return buff.toString().trim();
	}

	@Test
	public void tokensOfAnExpression() throws TokenStreamException {
		// Escapes inside a string are resolved: \' gives a quote and \n a line break. Numbers keep
		// their written form, such as "1.0E3", and ROWNUMBER lexes as FUNC.
		assertEquals("FUNC:ROWNUMBER LPAREN:( RPAREN:) PLUS:+ DOUBLE:1.5 MUL:* LPAREN:( DOUBLE:2 MINUS:- DOUBLE:1.0E3 RPAREN:)"
				+ " DIV:/ STRING:a'b\n COMMA:,", lex(" ROWNUMBER()+1.5 *\n(2-1.0E3)\t/ 'a\\'b\\n',"));
		// A double-quoted string works the same way, with \" as its escaped quote.
		assertEquals("STRING:x\"y", lex("\"x\\\"y\""));
	}

	@Test(expected = TokenStreamException.class)
	public void unknownCharacterFails() throws TokenStreamException {
		lex("1 # 2");
	}

	@Test(expected = TokenStreamException.class)
	public void unclosedStringFails() throws TokenStreamException {
		lex("'abc");
	}
}
