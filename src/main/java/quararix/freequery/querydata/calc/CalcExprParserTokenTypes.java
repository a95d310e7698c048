/*
 * Token type numbers used in the parser's switch cases; each value is its name's index in
 * CalcExprParser._tokenNames.
 */
package quararix.freequery.querydata.calc;

public interface CalcExprParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int PLUS = 4;
	int MINUS = 5;
	int MUL = 6;
	int DIV = 7;
	int DOUBLE = 8;
	int STRING = 9;
	int LPAREN = 10;
	int RPAREN = 11;
	int FUNC = 12;
	int COMMA = 13;
	int NEWLINE = 14;
	int SPACE = 15;
	int ESC = 16;
}
