/*
 * Turns a list of lexer tokens into an expression tree of location steps and predicates by
 * recursive descent, with a single cursor, position, that every parse method reads and advances
 * through the consume, currentIs and peekIs helpers. The static parse(String) lexes and builds a
 * parser, and the instance parse() then requires that every token is used. Location paths,
 * parenthesized indexed groups and steps are handled first. Bracketed filters go through or, then
 * and, then a single predicate, so and binds tighter than or. Errors are reported at the current
 * token's character position, or at the end of the input once the tokens run out.
 */
package soltenix.core.xpath;

import soltenix.core.logging.Log;
import soltenix.core.xpath.XPathLexer.Token;
import soltenix.core.xpath.XPathLexer.TokenType;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.interfaces.xpath.XPathAxis;
import soltenix.interfaces.xpath.XPathException;
import soltenix.interfaces.xpath.XPathExpression;
import soltenix.interfaces.xpath.XPathPredicate;
import soltenix.interfaces.xpath.XPathPredicate.PredicateType;
import soltenix.interfaces.xpath.XPathStep;

import java.util.ArrayList;
import java.util.List;

import static soltenix.core.xpath.XPathLexer.TokenType.*;

/**
 * Parser for XPath expressions.
 *
 * <p>This parser consumes tokens from {@link XPathLexer} and produces an expression tree
 * of {@link XPathExpression}, {@link XPathStep} and {@link XPathPredicate} objects.</p>
 */
public class XPathParser {
	/**
	 * Limit on nested parenthesized groups, which bounds recursion in parseExpression. Depth 0 is
	 * the outermost call, so 64 nested groups parse and the 65th opening parenthesis throws.
	 */
	private static final int MAX_GROUP_DEPTH = 64;

	/** Parsed input token stream. */
	private final List<Token> tokens;
	/** Original input for diagnostics. */
	private final String input;
	/** Current parser position. */
	private int position;

	/**
	 * Creates a parser for a token stream.
	 *
	 * @param tokens tokens produced by {@link XPathLexer}
	 * @param input original XPath input
	 */
	public XPathParser(List<Token> tokens, String input) {
		// A null token list becomes an empty one, so parse() then fails with "Expected node test"
		// instead of a null dereference. The cursor starts at 0 and is never reset, so each
		// instance can parse its tokens only once.
		this.tokens = tokens != null ? tokens : new ArrayList<>();
		this.input = input;
		this.position = 0;
	}

	/**
	 * Parses the complete token stream.
	 *
	 * @return parsed XPath expression
	 * @throws XPathException when tokens do not form a valid expression
	 */
	public XPathExpression parse() throws XPathException {
		// Top-level expressions start at group depth 0.
		XPathExpression expr = parseExpression(0);
		// Any token left after a complete expression, such as a stray ']' in "a]", is an error
		// rather than being silently ignored.
		if (hasMore()) {
			throw error("Unexpected token after XPath");
		}
		return expr;
	}

	/**
	 * Parses a location path expression or a parenthesized, indexed group.
	 *
	 * @param groupDepth current nesting depth of parenthesized groups
	 * @return parsed expression
	 */
	private XPathExpression parseExpression(int groupDepth) {
		// A group must be followed by an index: "(//a)[2]/b" gives an inner expression for //a,
		// group position 2 and one trailing child step b. Without the "[n]",
		// consumeValue(LBRACKET) throws.
		if (consume(LPAREN)) {
			if (groupDepth >= MAX_GROUP_DEPTH) {
				throw error("Too many nested XPath groups");
			}
			XPathExpression inner = parseExpression(groupDepth + 1);
			consumeValue(RPAREN);
			consumeValue(LBRACKET);
			int groupPos = parseIndex();
			consumeValue(RBRACKET);
			
			// Trailing steps are optional, so "(a)[1]" yields an empty step list.
			List<XPathStep> trailingSteps = List.of();
			if (consume(SLASH)) {
				trailingSteps = parseSteps(XPathAxis.CHILD);
			} else if (consume(DOUBLE_SLASH)) {
				trailingSteps = parseSteps(XPathAxis.DESCENDANT);
			}
			
			return new XPathExpression(input, trailingSteps, inner, groupPos);
		}

		// A lone "/" at the end of the input or inside a group, as in "(/)[1]", becomes an
		// absolute expression with no steps. A leading "//" is a DOUBLE_SLASH token rather than
		// SLASH, so absolute stays false for "//a" and its first step gets the DESCENDANT axis.
		boolean absolute = consume(SLASH);
		if (absolute && (!hasMore() || currentIs(RPAREN))) {
			return new XPathExpression(input, List.of(), true);
		}

		XPathAxis firstAxis = consume(DOUBLE_SLASH) ? XPathAxis.DESCENDANT : XPathAxis.CHILD;
		return new XPathExpression(input, parseSteps(firstAxis), absolute);
	}

	/**
	 * Parses a sequence of location steps separated by '/' or '//'.
	 *
	 * @param firstAxis axis for the first step
	 * @return list of parsed steps
	 */
	private List<XPathStep> parseSteps(XPathAxis firstAxis) {
		// Each separator sets the axis of the following step: '/' gives CHILD and '//' gives
		// DESCENDANT.
		List<XPathStep> steps = new ArrayList<>();
		XPathAxis nextAxis = firstAxis;

		while (true) {
			// After '//', a step that carries its own axis, '.' or '..', is preceded by a
			// descendant-or-self::node() step. For example, "a//.." yields the steps a,
			// descendant-or-self node(), and parent *.
			if (nextAxis == XPathAxis.DESCENDANT
					&& (currentIs(AXIS_NAME) || currentIs(DOT) || currentIs(DOUBLE_DOT))) {
				steps.add(new XPathStep(XPathAxis.DESCENDANT_OR_SELF, "node()", List.of(), -1));
			}
			steps.add(parseStep(nextAxis));
			if (consume(SLASH)) {
				nextAxis = XPathAxis.CHILD;
			} else if (consume(DOUBLE_SLASH)) {
				nextAxis = XPathAxis.DESCENDANT;
			} else {
				break;
			}
		}

		return steps;
	}

	/**
	 * Parses a single location step (axis, node test, and predicates).
	 *
	 * @param defaultAxis axis used when the step has no explicit axis
	 * @return parsed location step
	 * @throws XPathException when the step is malformed
	 */
	private XPathStep parseStep(XPathAxis defaultAxis) throws XPathException {
		// The default axis from the separator applies unless the step names its own axis, starts
		// with '@', or is '.' or '..'.
		XPathAxis axis = defaultAxis;
		String nodeTest = "*";

		if (consume(DOUBLE_DOT)) {
			axis = XPathAxis.PARENT;
			nodeTest = "*";
		} else if (consume(DOT)) {
			axis = XPathAxis.SELF;
			nodeTest = "*";
		} else if (currentIs(AT)) {
			// "@name" is short for "attribute::name".
			consume(AT);
			axis = XPathAxis.ATTRIBUTE;
			nodeTest = parseNodeTest();
		} else if (currentIs(AXIS_NAME)) {
			String axisName = consumeValue(AXIS_NAME);
			consumeValue(DOUBLE_COLON);
			// The axis name is looked up only after the '::' token has been consumed, so the error
			// position points past the name.
			axis = XPathAxis.fromName(axisName);
			if (axis == null) {
				throw error("Unknown axis: " + axisName);
			}
			nodeTest = parseNodeTest();
		} else {
			nodeTest = parseNodeTest();
		}

		List<XPathPredicate> predicates = new ArrayList<>();
		int index = -1;

		// Brackets repeat. Numeric and last() brackets set the single index and the last one wins,
		// while other brackets are appended to the predicate list. In "a[@id='x'][2]", the list
		// holds the attribute test and the index is 2.
		while (consume(LBRACKET)) {
			// Without a numeric bracket the index stays -1, for example a plain "a".
			if (currentIs(NUMBER)) {
				index = parseIndex();
				consumeValue(RBRACKET);
			} else if (currentIs(IDENTIFIER, "last") && peekIs(LPAREN)) {
				consumeValue(IDENTIFIER);
				consume(LPAREN);
				consumeValue(RPAREN);
				consumeValue(RBRACKET);
				// [last()] is represented as index 0
				index = 0; 
			} else {
				// The full or/and grammar is allowed inside a bracket, and the closing ']' is
				// required afterwards.
				predicates.add(parseOrExpression());
				consumeValue(RBRACKET);
			}
		}

		return new XPathStep(axis, nodeTest, predicates, index);
	}

	/**
	 * Parses a numeric predicate index.
	 *
	 * @return parsed index
	 * @throws XPathException when the number is invalid
	 */
	private int parseIndex() {
		// Integer.parseInt rejects values beyond int range, such as "99999999999", which then
		// surfaces as an "Invalid index" XPathException.
		String number = consumeValue(NUMBER);
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			Log.warn("XPathParser", "Failure: %s", FailureDiagnostics.describe(e));
			// The NumberFormatException is logged and handed to FailureDiagnostics.caused together
			// with the new syntax error, and the result is thrown as an XPathException.
			throw (XPathException) FailureDiagnostics.caused(error("Invalid index: " + number), e);
		}
	}

	/**
	 * Parses a node test.
	 *
	 * @return node-test name, "*" or a node type such as text()
	 * @throws XPathException when no valid node test can be parsed
	 */
	private String parseNodeTest() throws XPathException {
		// Alternatives are tried in order, and the first match wins.
		if (consume(ASTERISK)) {
			return "*";
		}
		
		if (currentIs(IDENTIFIER)) {
			return consumeValue(IDENTIFIER);
		}
		
		// A node type followed by "()" is returned with the parentheses appended, as in "text()".
		// Without them only the bare name is returned.
		if (currentIs(NODE_TYPE)) {
			String type = consumeValue(NODE_TYPE);
			if (consume(LPAREN)) {
				consumeValue(RPAREN);
				return type + "()";
			}
			return type;
		}

		throw error("Expected node test (identifier or *)");
	}

	/**
	 * Parses an expression between predicate brackets.
	 *
	 * @return parsed predicate
	 * @throws XPathException when predicate syntax is malformed
	 */
	private XPathPredicate parsePredicate() throws XPathException {
		// A parenthesized sub-expression restarts at the or level, so "(@a or @b) and @c" groups
		// as written.
		if (consume(LPAREN)) {
			XPathPredicate inner = parseOrExpression();
			consumeValue(RPAREN);
			return inner;
		}

		// The negation check has to come before the generic function-call check, because "not("
		// would otherwise be parsed as a function named not. Both the keyword token and the
		// identifier spelling are accepted.
		if ((currentIs(IDENTIFIER, "not") || currentIs(NOT)) && peekIs(LPAREN)) {
			if (currentIs(IDENTIFIER, "not")) {
				consumeValue(IDENTIFIER);
			} else {
				consume(NOT);
			}
			consume(LPAREN);
			XPathPredicate inner = parseOrExpression();
			consumeValue(RPAREN);
			return new XPathPredicate(inner);
		}

		// Any other identifier directly followed by '(' is a function call, as in
		// "contains(@id,'x')".
		if (currentIs(IDENTIFIER) && peekIs(LPAREN)) {
			return parseFunctionCall();
		}

		// An attribute name may also be a node-type token.
		if (consume(AT)) {
			String attrName = consumeAttributeName("attribute name");
			// A bare "@name" is an existence test when the next token ends or joins the predicate,
			// for example "[@id]" or "[@id and @x]".
			if (currentIs(RBRACKET) || currentIs(RPAREN) || currentIs(AND) || currentIs(OR)) {
				return XPathPredicate.attributeExists(attrName);
			}
			// "[@id='x']" yields attributeEquals("id","x"). Only '!=' produces the not-equals
			// form.
			PredicateType comparator = parseComparator();
			String value = parseLiteral();
			if (comparator == PredicateType.ATTRIBUTE_EQUALS) {
				return XPathPredicate.attributeEquals(attrName, value);
			}
			return XPathPredicate.attributeNotEquals(attrName, value);
		}

		if (currentIs(NODE_TYPE, "text") && peekIs(LPAREN)) {
			consumeValue(NODE_TYPE);
			consume(LPAREN);
			consume(RPAREN);
			PredicateType comparator = parseComparator();
			String value = parseLiteral();
			return new XPathPredicate(comparator == PredicateType.ATTRIBUTE_EQUALS
				? PredicateType.TEXT_EQUALS : comparator, "text()", value);
		}

		// This is the fallback for "[name='x']". The comparator type, the identifier and the
		// literal go straight into the predicate.
		String identifier = consumeExpectedIdentifier("property name");
		PredicateType comparator = parseComparator();
		String value = parseLiteral();
		return new XPathPredicate(comparator, identifier, value);
	}

	
	/**
	 * Parses "name(arg, ...)" into a named predicate with its argument list; the caller guarantees
	 * that the identifier and '(' are present. "f()" gives an empty list.
	 */
	private XPathPredicate parseFunctionCall() throws XPathException {
		String functionName = consumeValue(IDENTIFIER);
		consume(LPAREN);
		
		List<XPathPredicate> args = new ArrayList<>();
		// The loop stops at ')', at ']', or when no comma follows an argument. The closing ')' is
		// then required, so "f(@a 'x')" throws there.
		while (!currentIs(RPAREN) && !currentIs(RBRACKET)) {
			// "@attr" arguments carry a name and a null value, while string literals carry a null
			// name and the value. "contains(@id,'x')" therefore yields two arguments.
			if (consume(AT)) {
				// @attr in function arg
				args.add(new XPathPredicate(PredicateType.ATTRIBUTE_EQUALS, consumeAttributeName("attribute name"), null));
			} else if (currentIs(STRING_LITERAL)) {
				String val = consumeValue(STRING_LITERAL);
				args.add(new XPathPredicate(PredicateType.ATTRIBUTE_EQUALS, null, val));
			} else if (currentIs(IDENTIFIER) && peekIs(LPAREN)) {
				args.add(parseFunctionCall());
			} else if (consume(DOT)) {
				// . in function arg: the current node, read as its text
				args.add(new XPathPredicate(PredicateType.ATTRIBUTE_EQUALS, ".", null));
			} else if (currentIs(NODE_TYPE, "text") && peekIs(LPAREN)) {
				// text() in function arg: the node's text
				consumeValue(NODE_TYPE);
				consume(LPAREN);
				consumeValue(RPAREN);
				args.add(new XPathPredicate(PredicateType.ATTRIBUTE_EQUALS, "text()", null));
			} else {
				throw error("Unexpected token in function arguments");
			}
			
			// Without a comma the argument list must end at the next token.
			if (!consume(COMMA)) {
				break;
			}
		}
		
		consumeValue(RPAREN);
		return new XPathPredicate(functionName, args);
	}

	/**
	 * Or-chains build to the left: "a or b or c" becomes OR(OR(a,b),c).
	 */
	private XPathPredicate parseOrExpression() throws XPathException {
		XPathPredicate left = parseAndExpression();
		// Each operand is an and-expression, so "a='1' or b='2' and c='3'" yields OR(a, AND(b,c)).
		while (consume(OR)) {
			XPathPredicate right = parseAndExpression();
			left = new XPathPredicate(PredicateType.OR, java.util.List.of(left, right));
		}
		return left;
	}

	/**
	 * Operands are single predicates, so and-chains also nest to the left.
	 */
	private XPathPredicate parseAndExpression() throws XPathException {
		XPathPredicate left = parseComparison();
		while (consume(AND)) {
			XPathPredicate right = parseComparison();
			left = new XPathPredicate(PredicateType.AND, java.util.List.of(left, right));
		}
		return left;
	}

	private XPathPredicate parseComparison() throws XPathException {
		return parsePredicate();
	}

	/**
	 * '=' and '!=' are consumed and mapped to the equals and not-equals types.
	 */
	private PredicateType parseComparator() {
		if (consume(EQUALS)) {
			return PredicateType.ATTRIBUTE_EQUALS;
		}
		if (consume(NOT_EQUALS)) {
			return PredicateType.ATTRIBUTE_NOT_EQUALS;
		}
		// When neither operator token is present, nothing is consumed and equals is returned.
		return PredicateType.ATTRIBUTE_EQUALS;
	}

	/**
	 * Parses a literal predicate value.
	 *
	 * @return literal value
	 * @throws XPathException when no literal is present
	 */
	private String parseLiteral() throws XPathException {
		// Numbers are accepted as literals and kept as their token text, for example "[@n=3]"
		// stores "3".
		if (currentIs(STRING_LITERAL)) {
			return consumeValue(STRING_LITERAL);
		}
		if (currentIs(NUMBER)) {
			return consumeValue(NUMBER);
		}
		throw error("Expected literal value");
	}

	/**
	 * Consumes an identifier or throws.
	 *
	 * @param what expected token description
	 * @return identifier text
	 * @throws XPathException when the current token is not an identifier
	 */
	private String consumeExpectedIdentifier(String what) throws XPathException {
		if (currentIs(IDENTIFIER)) {
			return consumeValue(IDENTIFIER);
		}
		throw error("Expected " + what);
	}

	/**
	 * Unlike consumeExpectedIdentifier, this also accepts node-type tokens as names.
	 */
	private String consumeAttributeName(String what) throws XPathException {
		if (currentIs(IDENTIFIER)) {
			return consumeValue(IDENTIFIER);
		}
		if (currentIs(NODE_TYPE)) {
			return consumeValue(NODE_TYPE);
		}
		throw error("Expected " + what);
	}

	/**
	 * Consumes the current token if it has the requested type.
	 *
	 * @param type expected token type
	 * @return true when the token was consumed
	 */
	private boolean consume(TokenType type) {
		// A mismatch leaves the cursor unchanged and is not an error. This lets callers test
		// optional tokens.
		if (currentIs(type)) {
			position++;
			return true;
		}
		return false;
	}

	/**
	 * Consumes the current token value when it has the requested type.
	 *
	 * @param type expected token type
	 * @return consumed value
	 * @throws XPathException when the current token has a different type
	 */
	private String consumeValue(TokenType type) throws XPathException {
		if (currentIs(type)) {
			// The value is read and the cursor advanced in one step. A mismatch throws, naming the
			// expected token type.
			return tokens.get(position++).getValue();
		}
		throw error("Expected " + type.getName());
	}

	/**
	 * Checks whether the current token has an exact token type.
	 *
	 * @param type expected token type
	 * @return true when current token matches type
	 */
	private boolean currentIs(TokenType type) {
		// Past the end of the tokens this is false rather than an index error, so callers can
		// probe freely at the end of the input.
		return position < tokens.size() && tokens.get(position).getType() == type;
	}

	/**
	 * Checks whether the current token has the expected type and value.
	 *
	 * @param type expected token type
	 * @param value expected token value
	 * @return true when current token matches type and value
	 */
	private boolean currentIs(TokenType type, String value) {
		// Matching is exact and case-sensitive, on both type and text.
		return position < tokens.size()
				&& tokens.get(position).getType() == type
				&& tokens.get(position).getValue().equals(value);
	}

	/**
	 * Checks whether the following token has the requested type.
	 *
	 * @param type expected token type
	 * @return true when the next token exists and matches type
	 */
	private boolean peekIs(TokenType type) {
		// Provides one token of lookahead without moving the cursor. This is how "name(" is told
		// apart from "name='x'".
		return position + 1 < tokens.size() && tokens.get(position + 1).getType() == type;
	}

	/**
	 * Checks whether the parser has unconsumed tokens.
	 *
	 * @return true when a token remains
	 */
	private boolean hasMore() {
		return position < tokens.size();
	}

	/**
	 * Creates an XPath syntax exception at the current token position.
	 *
	 * @param message detail message without position suffix
	 * @return new parser exception
	 */
	private XPathException error(String message) {
		// Past the last token, the position is the input length, so errors at the end of the input
		// point just after it.
		int pos = position < tokens.size() ? tokens.get(position).getPosition() : input.length();
		return new XPathException(message + " at position " + pos, pos, input);
	}

	/**
	 * Convenience method to parse XPath directly from string.
	 *
	 * @param xpath XPath expression string
	 * @return parsed XPath expression
	 * @throws XPathException when lexing or parsing fails
	 */
	public static XPathExpression parse(String xpath) throws XPathException {
		// Null or whitespace-only input yields the empty expression without lexing, so isValid
		// also treats it as valid.
		if (xpath == null || xpath.trim().isEmpty()) {
			return XPathExpression.empty();
		}

		try {
			XPathLexer lexer = new XPathLexer(xpath);
			List<Token> tokens = lexer.tokenize();
			XPathParser parser = new XPathParser(tokens, xpath);
			return parser.parse();
		} catch (XPathException e) {
			throw e;
		} catch (Exception e) {
			// Any other exception is logged and rethrown as an XPathException at position 0, with
			// the original message.
			Log.warn("XPathParser", "Failure: %s", FailureDiagnostics.describe(e));
			throw (XPathException) FailureDiagnostics.caused(
					new XPathException("Unexpected error: " + e.getMessage(), 0, xpath), e);
		}
	}

	/**
	 * Checks whether an XPath expression can be parsed.
	 *
	 * @param xpath XPath expression string
	 * @return true when parsing succeeds
	 */
	public static boolean isValid(String xpath) {
		// A failure is logged at warn level and reported as false, so callers never see the
		// exception.
		try {
			parse(xpath);
			return true;
		} catch (XPathException e) {
			Log.warn("XPathParser", "Failure: %s", FailureDiagnostics.describe(e));
			return false;
		}
	}
}
