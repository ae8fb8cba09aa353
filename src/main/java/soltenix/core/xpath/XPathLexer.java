/*
 * Splits an XPath expression string into a flat list of Token objects, each holding a kind, its
 * source text and the offset where it starts. All reading shares one forward-only cursor,
 * position. tokenize() skips whitespace and dispatches on the current character: fixed one- or
 * two-character symbols are emitted directly, while quotes, digits and letters go to
 * readStringLiteral, readNumber or readIdentifier, which move the cursor themselves. Identifiers
 * are then reclassified as keyword operators, axis names or node types where those can stand.
 * Malformed input raises XPathException carrying the offset and the whole input.
 */
package soltenix.core.xpath;

import soltenix.interfaces.xpath.XPathException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XPath词法分析器
 *
 * 将XPath表达式字符串分解为Token流，是编译器前端的第一个阶段
 *
 * 支持的Token类型：
 * - 操作符：/、//、.、..、::、@、*、()、[]、(、)
 * - 关键字：and、or、not、mod、div
 * - 字面量：字符串、数字
 * - 标识符：节点名称、函数名
 */
public class XPathLexer {

    /**
     * Token类型枚举
     */
    public enum TokenType {
        // 路径分隔符
        SLASH("/"),               // /
        DOUBLE_SLASH("//"),       // //
        DOT("."),                 // .
        DOUBLE_DOT(".."),         // ..
        DOUBLE_COLON("::"),       // ::
        AT("@"),                  // @
        ASTERISK("*"),            // *

        // 括号
        LBRACKET("["),            // [
        RBRACKET("]"),            // ]
        LPAREN("("),              // (
        RPAREN(")"),              // )
        COMMA(","),               // ,
        PIPE("|"),                // |

        // 操作符
        EQUALS("="),              // =
        NOT_EQUALS("!="),         // !=
        LESS_THAN("<"),           // <
        LESS_EQUALS("<="),        // <=
        GREATER_THAN(">"),        // >
        GREATER_EQUALS(">="),     // >=
        PLUS("+"),                // +
        MINUS("-"),               // -

        // 逻辑操作符
        AND("and"),               // and
        OR("or"),                 // or
        NOT("not"),               // not
        MOD("mod"),               // mod
        DIV("div"),               // div

        // 字面量
        STRING_LITERAL("string"), // 字符串 'xxx' 或 "xxx"
        NUMBER("number"),         // 数字

        // 标识符和节点测试
        IDENTIFIER("identifier"), // 标识符/节点名称
        AXIS_NAME("axis"),        // 轴名称（child, parent等）
        NODE_TYPE("node-type"),   // 节点类型（text, node等）

        // 特殊
        EXCLAMATION("!");         // 单独的 !（后面不跟 =）

        /**
         * Holds the symbol for fixed tokens and a descriptive label such as "identifier" for the
         * variable kinds; Token.toString prints the constant name instead, so this label is only
         * exposed through getName().
         */
        private final String name;

        TokenType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Token类
     */
    public static class Token {
        private final TokenType type;
        private final String value;
        /**
         * Zero-based index of the token's first character in the input; for a string literal it is
         * the index of the opening quote, not of the content.
         */
        private final int position; // 在原始表达式中的位置

        public Token(TokenType type, String value, int position) {
            this.type = type;
            this.value = value;
            this.position = position;
        }

        public TokenType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public int getPosition() {
            return position;
        }

        public boolean is(TokenType type) {
            return this.type == type;
        }

        /**
         * Covers path separators, @, union, comparisons and the and/or/mod/div keywords; PLUS,
         * MINUS, ASTERISK, NOT and EXCLAMATION all return false here.
         */
        public boolean isOperator() {
            return type == TokenType.SLASH || type == TokenType.DOUBLE_SLASH ||
                   type == TokenType.AT || type == TokenType.PIPE ||
                   type == TokenType.EQUALS || type == TokenType.NOT_EQUALS ||
                   type == TokenType.LESS_THAN || type == TokenType.LESS_EQUALS ||
                   type == TokenType.GREATER_THAN || type == TokenType.GREATER_EQUALS ||
                   type == TokenType.AND || type == TokenType.OR ||
                   type == TokenType.MOD || type == TokenType.DIV;
        }

        @Override
        public String toString() {
            return type.name() + "(" + value + ")@" + position;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Token token = (Token) o;
            // Position is ignored, so two tokens with the same type and value from different
            // offsets compare equal; hashCode uses the same two fields to stay consistent with
            // this.
            return type == token.type && Objects.equals(value, token.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }
    }

    private final String input;
    /**
     * Shared by tokenize and every read helper; it is never reset, so calling tokenize a second
     * time on the same instance returns an empty list.
     */
    private int position;
    private final int length;

    // 预编译的正则表达式
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+(?:\\.\\d+)?");
    /**
     * Hyphens and dot-separated segments are part of one identifier, so "ancestor-or-self" is a
     * single token, but "x-1" is also one IDENTIFIER; a subtraction needs spaces, as in "x - 1".
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[\\p{L}_][\\p{L}0-9_-]*(?:\\.[\\p{L}_][\\p{L}0-9_-]*)*");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("^\\s+");
    /** Tokens that can end an operand, after which and/or/mod/div are operators. */
    private static final Set<TokenType> OPERAND_ENDS = EnumSet.of(TokenType.IDENTIFIER, TokenType.STRING_LITERAL,
        TokenType.NUMBER, TokenType.RPAREN, TokenType.RBRACKET, TokenType.ASTERISK, TokenType.DOT, TokenType.DOUBLE_DOT);

    /**
     * 构造函数
     *
     * @param input XPath表达式字符串
     */
    public XPathLexer(String input) {
        // A null expression is treated as empty, so tokenize returns an empty list instead of
        // failing.
        this.input = input != null ? input : "";
        this.length = this.input.length();
        this.position = 0;
    }

    /**
     * 执行词法分析，返回Token列表
     *
     * @return Token列表
     * @throws XPathException 当遇到非法字符时抛出
     */
    public List<Token> tokenize() throws XPathException {
        List<Token> tokens = new ArrayList<>();

        while (position < length) {
            skipWhitespace();
            // Re-checked because trailing whitespace can carry the cursor to the end of the input.
            if (position >= length) break;

            char ch = currentChar();

            switch (ch) {
                case '/':
                    // peekChar returns '\0' past the end, so a lone trailing '/' still yields
                    // SLASH without an index error; the '.', '!', '<' and '>' cases rely on the
                    // same behaviour.
                    if (peekChar() == '/') {
                        tokens.add(new Token(TokenType.DOUBLE_SLASH, "//", position));
                        advance(2);
                    } else {
                        tokens.add(new Token(TokenType.SLASH, "/", position));
                        advance(1);
                    }
                    break;

                case '.':
                    if (peekChar() == '.') {
                        tokens.add(new Token(TokenType.DOUBLE_DOT, "..", position));
                        advance(2);
                    } else {
                        tokens.add(new Token(TokenType.DOT, ".", position));
                        advance(1);
                    }
                    break;

                case ':':
                    if (peekChar() == ':') {
                        tokens.add(new Token(TokenType.DOUBLE_COLON, "::", position));
                        advance(2);
                    } else {
                        // A single colon is rejected, so a prefixed name like "a:b" fails here
                        // after IDENTIFIER(a) has been read.
                        throw new XPathException("Unexpected ':' at position " + position, position, input);
                    }
                    break;

                case '@':
                    tokens.add(new Token(TokenType.AT, "@", position));
                    advance(1);
                    break;

                case '*':
                    tokens.add(new Token(TokenType.ASTERISK, "*", position));
                    advance(1);
                    break;

                case '[':
                    tokens.add(new Token(TokenType.LBRACKET, "[", position));
                    advance(1);
                    break;

                case ']':
                    tokens.add(new Token(TokenType.RBRACKET, "]", position));
                    advance(1);
                    break;

                case '(':
                    tokens.add(new Token(TokenType.LPAREN, "(", position));
                    advance(1);
                    break;

                case ')':
                    tokens.add(new Token(TokenType.RPAREN, ")", position));
                    advance(1);
                    break;

                case ',':
                    tokens.add(new Token(TokenType.COMMA, ",", position));
                    advance(1);
                    break;

                case '|':
                    tokens.add(new Token(TokenType.PIPE, "|", position));
                    advance(1);
                    break;

                case '=':
                    tokens.add(new Token(TokenType.EQUALS, "=", position));
                    advance(1);
                    break;

                case '!':
                    if (peekChar() == '=') {
                        tokens.add(new Token(TokenType.NOT_EQUALS, "!=", position));
                        advance(2);
                    } else {
                        // A '!' not followed by '=' is kept as its own token rather than raising
                        // an error.
                        tokens.add(new Token(TokenType.EXCLAMATION, "!", position));
                        advance(1);
                    }
                    break;

                case '<':
                    if (peekChar() == '=') {
                        tokens.add(new Token(TokenType.LESS_EQUALS, "<=", position));
                        advance(2);
                    } else {
                        tokens.add(new Token(TokenType.LESS_THAN, "<", position));
                        advance(1);
                    }
                    break;

                case '>':
                    if (peekChar() == '=') {
                        tokens.add(new Token(TokenType.GREATER_EQUALS, ">=", position));
                        advance(2);
                    } else {
                        tokens.add(new Token(TokenType.GREATER_THAN, ">", position));
                        advance(1);
                    }
                    break;

                case '+':
                    tokens.add(new Token(TokenType.PLUS, "+", position));
                    advance(1);
                    break;

                case '-':
                    // Only reached when the '-' was not absorbed by a preceding identifier.
                    tokens.add(new Token(TokenType.MINUS, "-", position));
                    advance(1);
                    break;

                case '\'':
                case '"':
                    // The helper consumes both quotes itself, so no advance is needed in this
                    // case.
                    tokens.add(readStringLiteral());
                    break;

                default:
                    // Digits are tested before identifier starts, so a name can never begin with a
                    // digit.
                    if (Character.isDigit(ch)) {
                        tokens.add(readNumber());
                    } else if (isIdentifierStart(ch)) {
                        tokens.add(readIdentifier(tokens.isEmpty() ? null : tokens.get(tokens.size() - 1)));
                    } else {
                        throw new XPathException(
                            "Unexpected character: '" + ch + "'",
                            position,
                            input
                        );
                    }
                    break;
            }
        }

        return tokens;
    }

    /**
     * 跳过空白字符
     */
    private void skipWhitespace() {
        // Matches at most the whitespace run at the cursor; if none is present the cursor stays
        // put.
        Matcher matcher = WHITESPACE_PATTERN.matcher(input.substring(position));
        if (matcher.find()) {
            position += matcher.end();
        }
    }

    /**
     * 读取字符串字面量
     */
    private Token readStringLiteral() {
        // The opening character decides the closing one, so the other quote kind may appear
        // inside: 'a"b' yields the value a"b. No escape sequences are recognised.
        char quote = currentChar();
        int start = position;
        advance(1); // 跳过开始引号

        StringBuilder sb = new StringBuilder();
        while (position < length && currentChar() != quote) {
            sb.append(currentChar());
            advance(1);
        }

        // The loop stops either on the matching quote or at the end of input; only the latter
        // lands here, and the error reports the opening quote's offset.
        if (position >= length) {
            throw new XPathException(
                "Unterminated string literal",
                start,
                input
            );
        }

        // Skipped so the next token starts after the literal; the returned value excludes both
        // quotes.
        advance(1); // 跳过结束引号
        return new Token(TokenType.STRING_LITERAL, sb.toString(), start);
    }

    /**
     * 读取数字
     */
    private Token readNumber() {
        int start = position;
        Matcher matcher = NUMBER_PATTERN.matcher(input.substring(position));

        if (matcher.find()) {
            String numStr = matcher.group();
            position += numStr.length();
            return new Token(TokenType.NUMBER, numStr, start);
        }

        // Reached only when the current character passed Character.isDigit but the ^\d+ pattern
        // does not match it.
        throw new XPathException(
            "Invalid number at position " + position,
            position,
            input
        );
    }

    /**
     * 读取标识符
     */
    private Token readIdentifier(Token previous) {
        int start = position;
        Matcher matcher = IDENTIFIER_PATTERN.matcher(input.substring(position));

        if (matcher.find()) {
            String value = matcher.group();
            position += value.length();

            // 检查是否为关键字
            TokenType keywordType = getKeywordType(value);
            if (keywordType != null && keywordFits(keywordType, previous)) {
                return new Token(keywordType, value, start);
            }

            // 检查是否为轴名称（后面跟着::）
            if (position < length - 1 &&
                input.charAt(position) == ':' &&
                input.charAt(position + 1) == ':') {
                return new Token(TokenType.AXIS_NAME, value, start);
            }

            return new Token(TokenType.IDENTIFIER, value, start);
        }

        // Reached only when isIdentifierStart accepted the character but the pattern does not.
        throw new XPathException(
            "Invalid identifier at position " + position,
            position,
            input
        );
    }

    /**
     * 判断字符是否可以作为标识符的起始字符
     */
    private boolean isIdentifierStart(char ch) {
        // Character.isLetter accepts any Unicode letter, as IDENTIFIER_PATTERN does.
        return Character.isLetter(ch) || ch == '_';
    }

    /**
     * A keyword counts only where it can stand: an axis name before "::", a node type or not
     * before "(", and/or/mod/div after an operand. Anywhere else the word is a name, as in //div.
     */
    private boolean keywordFits(TokenType type, Token previous) {
        String rest = input.substring(position).stripLeading();
        switch (type) {
            case AXIS_NAME:
                return rest.startsWith("::");
            case NODE_TYPE:
            case NOT:
                return rest.startsWith("(");
            default:
                return previous != null && OPERAND_ENDS.contains(previous.getType());
        }
    }

    /**
     * 获取关键字类型，如果不是关键字返回null
     */
    private TokenType getKeywordType(String value) {
        // Returning null signals "plain identifier" to readIdentifier, which then applies the "::"
        // check.
        switch (value.toLowerCase()) {
            case "and":
                return TokenType.AND;
            case "or":
                return TokenType.OR;
            case "not":
                return TokenType.NOT;
            case "mod":
                return TokenType.MOD;
            case "div":
                return TokenType.DIV;
            // 轴名称
            case "child":
            case "parent":
            case "ancestor":
            case "ancestor-or-self":
            case "descendant":
            case "descendant-or-self":
            case "following":
            case "preceding":
            case "self":
            case "attribute":
            case "namespace":
            case "following-sibling":
            case "preceding-sibling":
                return TokenType.AXIS_NAME;
            // 节点类型
            case "node":
            case "text":
            case "comment":
            case "processing-instruction":
                return TokenType.NODE_TYPE;
            default:
                return null;
        }
    }

    /**
     * 获取当前字符
     */
    private char currentChar() {
        // Callers must ensure position < length; every call site checks the bound first.
        return input.charAt(position);
    }

    /**
     * 查看下一个字符（不前进）
     */
    private char peekChar() {
        return position + 1 < length ? input.charAt(position + 1) : '\0';
    }

    /**
     * 前进指定数量的字符
     */
    private void advance(int count) {
        // No bounds check; two-character advances only follow a successful peekChar, so the cursor
        // never passes length.
        position += count;
    }
}
