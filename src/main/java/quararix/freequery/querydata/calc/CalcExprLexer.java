package quararix.freequery.querydata.calc;

import java.io.Reader;
import java.util.Hashtable;

import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

/**
 * Lexer of calculated-column expressions, the token source of CalcExprParser. Tokens:
 * <ul>
 * <li>PLUS, MINUS, MUL, DIV, LPAREN, RPAREN, COMMA: + - * / ( ) ,</li>
 * <li>DOUBLE: digits with an optional fraction and exponent, e.g. 12, 1.5, 1.0E10; the sign is a
 * MINUS token of its own</li>
 * <li>STRING: text between single or double quotes; the quotes are dropped and ESC sequences
 * (backslash followed by n, r, t, b, f, a quote or a backslash) are replaced by their character</li>
 * <li>FUNC: a name of letters, digits and underscores starting with a letter or underscore</li>
 * <li>SPACE (blanks and tabs) and NEWLINE are skipped</li>
 * </ul>
 * Any other character ends lexing with a TokenStreamRecognitionException.
 */
public class CalcExprLexer extends CharScanner implements CalcExprParserTokenTypes, TokenStream {

	public CalcExprLexer(Reader in) {
		this(new LexerSharedInputState(new CharBuffer(in)));
	}

	public CalcExprLexer(LexerSharedInputState state) {
		super(state);
		caseSensitiveLiterals = true;
		setCaseSensitive(true);
		// An empty literals table makes no name a keyword; every name is a FUNC token.
		literals = new Hashtable<Object, Object>();
	}

	public Token nextToken() throws TokenStreamException {
		for (;;) {
			resetText();
			try {
				try {
					char c = LA(1);
					switch (c) {
					case '+':
						mOperator(PLUS);
						break;
					case '-':
						mOperator(MINUS);
						break;
					case '*':
						mOperator(MUL);
						break;
					case '/':
						mOperator(DIV);
						break;
					case '(':
						mOperator(LPAREN);
						break;
					case ')':
						mOperator(RPAREN);
						break;
					case ',':
						mOperator(COMMA);
						break;
					case ' ':
					case '\t':
						mSPACE();
						break;
					case '\r':
					case '\n':
						mNEWLINE();
						break;
					case '\'':
					case '"':
						mSTRING();
						break;
					default:
						// A number cannot start with '.': ".5" throws, as '.' has no case.
						if (c >= '0' && c <= '9') {
							mDOUBLE();
						} else if (isNameStart(c)) {
							mFUNC();
						} else if (c == EOF_CHAR) {
							uponEOF();
							_returnToken = makeToken(Token.EOF_TYPE);
						} else {
							throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
						}
					}
					// SPACE and NEWLINE clear _returnToken, so the loop reads on. Every other
					// branch must set it, or the previous token would be returned again.
					if (_returnToken == null)
						continue; // a skipped token
					return _returnToken;
				} catch (RecognitionException e) {
					throw new TokenStreamRecognitionException(e);
				}
			} catch (CharStreamException cse) {
				if (cse instanceof CharStreamIOException)
					throw new TokenStreamIOException(((CharStreamIOException) cse).io);
				throw new TokenStreamException(cse.getMessage());
			}
		}
	}

	private static boolean isNameStart(char c) {
		// ASCII letters only; a letter such as 'é' throws.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private void token(int type, int begin) {
		Token t = makeToken(type);
		t.setText(new String(text.getBuffer(), begin, text.length() - begin));
		_returnToken = t;
	}

	private void mOperator(int type) throws CharStreamException {
		int begin = text.length();
		consume();
		token(type, begin);
	}

	private void mSPACE() throws CharStreamException {
		while (LA(1) == ' ' || LA(1) == '\t')
			consume();
		_returnToken = null;
	}

	private void mNEWLINE() throws RecognitionException, CharStreamException {
		if (LA(1) == '\r') {
			match('\r');
			// \r\n counts as one newline; a lone \r also counts as one.
			if (LA(1) == '\n')
				match('\n');
		} else {
			match('\n');
		}
		newline();
		_returnToken = null;
	}

	private void mDOUBLE() throws RecognitionException, CharStreamException {
		int begin = text.length();
		while (isDigit(LA(1)))
			consume();
		// A dot needs no digits after it: "12." is one DOUBLE, and "1.2.3" gives "1.2" then throws
		// at the second dot.
		if (LA(1) == '.') {
			consume();
			while (isDigit(LA(1)))
				consume();
		}
		if (LA(1) == 'e' || LA(1) == 'E') {
			consume();
			if (LA(1) == '+' || LA(1) == '-')
				consume();
			// The exponent needs a digit: "1e" and "1e+" throw.
			if (!isDigit(LA(1)))
				throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
			while (isDigit(LA(1)))
				consume();
		}
		token(DOUBLE, begin);
	}

	private void mFUNC() throws CharStreamException {
		int begin = text.length();
		while (isNameStart(LA(1)) || isDigit(LA(1)))
			consume();
		token(FUNC, begin);
	}

	/**
	 * The token text is the content without the quotes, escapes resolved.
	 */
	private void mSTRING() throws RecognitionException, CharStreamException {
		int begin = text.length();
		char quote = LA(1);
		match(quote);
		// match appends the quote to text; cutting back drops it from the token.
		text.setLength(begin);
		for (;;) {
			char c = LA(1);
			// Only the opening quote kind ends the string, so 'say "hi"' keeps the double quotes.
			if (c == quote) {
				int save = text.length();
				match(quote);
				text.setLength(save);
				break;
			} else if (c == '\\') {
				mESC();
			} else if (c == EOF_CHAR) {
				// An unclosed string throws at end of input.
				throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
			} else {
				// Strings may span lines; newline() keeps the line number for errors right.
				if (c == '\n')
					newline();
				consume();
			}
		}
		token(STRING, begin);
	}

	private void mESC() throws RecognitionException, CharStreamException {
		int begin = text.length();
		match('\\');
		char c = LA(1);
		char r;
		switch (c) {
		case 'n':
			r = '\n';
			break;
		case 'r':
			r = '\r';
			break;
		case 't':
			r = '\t';
			break;
		case 'b':
			r = '\b';
			break;
		case 'f':
			r = '\f';
			break;
		case '"':
		case '\'':
		case '\\':
			r = c;
			break;
		default:
			throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
		}
		consume();
		// The backslash and its letter become one character: 'a\tb' gives a, tab, b.
		text.setLength(begin);
		text.append(r);
	}
}
