// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's data engine (not the platform's code): parses and evaluates the
 * expressions of select, filter, where and addField over one or two row sources. A column is
 * looked up in the first source that has it. "x = null" and "x <> null" test for null; other
 * comparisons with null are false, arithmetic with null gives null, and "not in" is the negation
 * of "in", so a null value is in no list.
 */
abstract class Expr {

    /** Binds column names to (source, index) and returns the expression's type. */
    abstract DataType bind(RowMeta[] sources);

    abstract Object eval(Object[][] rows);

    /** A parsed select item: the expression and the name of its column. */
    static final class Item {
        final Expr expr;
        final String name;

        Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    static Expr parse(String text) {
        Parser parser = new Parser(text);
        Expr expr = parser.or();
        parser.expectEnd();
        return expr;
    }

    /** Parses "expression [[as] alias]"; without an alias a column keeps its name. */
    static Item parseItem(String text) {
        Parser parser = new Parser(text);
        Expr expr = parser.or();
        String alias = null;
        if (parser.isWord("as")) {
            parser.pos++;
            alias = parser.ident();
        } else if (parser.peek().kind == Kind.IDENT && !Parser.isKeyword(parser.peek().text)) {
            alias = parser.ident();
        }
        parser.expectEnd();
        if (alias == null) {
            alias = expr instanceof Col ? ((Col) expr).name : text.trim();
        }
        return new Item(expr, alias);
    }

    /** Splits a select list at the commas that are outside parentheses and quotes. */
    static List<String> splitItems(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(list.substring(start, i));
                start = i + 1;
            }
        }
        items.add(list.substring(start));
        items.removeIf(item -> item.trim().isEmpty());
        return items;
    }

    static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    // ---------------------------------------------------------------- nodes

    static final class Literal extends Expr {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        DataType bind(RowMeta[] sources) {
            return Values.typeOf(value);
        }

        @Override
        Object eval(Object[][] rows) {
            return value;
        }
    }

    static final class Col extends Expr {
        final String name;
        int source;
        int index;

        Col(String name) {
            this.name = name;
        }

        @Override
        DataType bind(RowMeta[] sources) {
            for (int s = 0; s < sources.length; s++) {
                int i = sources[s].indexOf(name);
                if (i >= 0) {
                    source = s;
                    index = i;
                    return sources[s].field(i).getDataType();
                }
            }
            sources[0].require(name);
            return DataType.UnknownType;
        }

        @Override
        Object eval(Object[][] rows) {
            Object[] row = rows[source];
            return row == null ? null : row[index];
        }
    }

    /** An operator over a left and a right operand (the right is null for "not"); its type is fixed. */
    abstract static class Binary extends Expr {
        final String op;
        final Expr left;
        final Expr right;
        private final DataType type;

        Binary(String op, Expr left, Expr right, DataType type) {
            this.op = op;
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        DataType bind(RowMeta[] sources) {
            left.bind(sources);
            if (right != null) {
                right.bind(sources);
            }
            return type;
        }
    }

    static final class Arith extends Binary {
        Arith(String op, Expr left, Expr right) {
            super(op, left, right, DataType.BigDecimalType);
        }

        @Override
        Object eval(Object[][] rows) {
            BigDecimal a = Values.toDecimal(left.eval(rows));
            BigDecimal b = Values.toDecimal(right.eval(rows));
            if (a == null || b == null) {
                return null;
            }
            switch (op) {
                case "+":
                    return a.add(b);
                case "-":
                    return a.subtract(b);
                case "*":
                    return a.multiply(b);
                default:
                    BigDecimal quotient = a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                    return quotient.scale() < 0 ? quotient.setScale(0) : quotient;
            }
        }
    }

    static final class Compare extends Binary {
        Compare(String op, Expr left, Expr right) {
            super(op, left, right, DataType.BooleanType);
        }

        private static boolean isNullLiteral(Expr expr) {
            return expr instanceof Literal && ((Literal) expr).value == null;
        }

        @Override
        Object eval(Object[][] rows) {
            Object a = left.eval(rows);
            Object b = right.eval(rows);
            boolean equality = op.equals("=");
            boolean inequality = op.equals("<>") || op.equals("!=");
            // "x = null" and "x <> null" test for null.
            if (isNullLiteral(left) || isNullLiteral(right)) {
                Object other = isNullLiteral(left) ? b : a;
                return equality ? other == null : inequality && other != null;
            }
            if (a == null || b == null) {
                return false;
            }
            if (equality) {
                return Values.eq(a, b);
            }
            if (inequality) {
                return !Values.eq(a, b);
            }
            int c = Values.compare(a, b);
            switch (op) {
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                default:
                    return c >= 0;
            }
        }
    }

    static final class In extends Expr {
        final Expr value;
        final List<Expr> list;
        final boolean negated;

        In(Expr value, List<Expr> list, boolean negated) {
            this.value = value;
            this.list = list;
            this.negated = negated;
        }

        @Override
        DataType bind(RowMeta[] sources) {
            value.bind(sources);
            list.forEach(e -> e.bind(sources));
            return DataType.BooleanType;
        }

        @Override
        Object eval(Object[][] rows) {
            Object v = value.eval(rows);
            boolean found = false;
            if (v != null) {
                for (Expr e : list) {
                    if (Values.eq(v, e.eval(rows))) {
                        found = true;
                        break;
                    }
                }
            }
            return found != negated;
        }
    }

    static final class IsNull extends Expr {
        final Expr value;
        final boolean negated;

        IsNull(Expr value, boolean negated) {
            this.value = value;
            this.negated = negated;
        }

        @Override
        DataType bind(RowMeta[] sources) {
            value.bind(sources);
            return DataType.BooleanType;
        }

        @Override
        Object eval(Object[][] rows) {
            return (value.eval(rows) == null) != negated;
        }
    }

    static final class Logic extends Binary {
        Logic(String op, Expr left, Expr right) {
            super(op, left, right, DataType.BooleanType);
        }

        @Override
        Object eval(Object[][] rows) {
            switch (op) {
                case "not":
                    return !isTrue(left.eval(rows));
                case "and":
                    return isTrue(left.eval(rows)) && isTrue(right.eval(rows));
                default:
                    return isTrue(left.eval(rows)) || isTrue(right.eval(rows));
            }
        }
    }

    static final class Case extends Expr {
        final List<Expr> conditions;
        final List<Expr> results;
        final Expr otherwise;

        Case(List<Expr> conditions, List<Expr> results, Expr otherwise) {
            this.conditions = conditions;
            this.results = results;
            this.otherwise = otherwise;
        }

        @Override
        DataType bind(RowMeta[] sources) {
            DataType type = DataType.UnknownType;
            for (int i = 0; i < conditions.size(); i++) {
                conditions.get(i).bind(sources);
                type = Values.widest(type, results.get(i).bind(sources));
            }
            if (otherwise != null) {
                type = Values.widest(type, otherwise.bind(sources));
            }
            return type;
        }

        @Override
        Object eval(Object[][] rows) {
            for (int i = 0; i < conditions.size(); i++) {
                if (isTrue(conditions.get(i).eval(rows))) {
                    return results.get(i).eval(rows);
                }
            }
            return otherwise == null ? null : otherwise.eval(rows);
        }
    }

    static final class Call extends Expr {
        final String function;
        final List<Expr> args;

        Call(String function, List<Expr> args) {
            this.function = function;
            this.args = args;
        }

        @Override
        DataType bind(RowMeta[] sources) {
            args.forEach(e -> e.bind(sources));
            // Only concat and round are known to this stub; the platform's data engine offers a
            // wider set of functions, and any other name fails here when the expression is bound,
            // before any row is read.
            switch (function) {
                case "concat":
                    return DataType.StringType;
                case "round":
                    return DataType.BigDecimalType;
                default:
                    throw new IllegalArgumentException("unknown function " + function);
            }
        }

        @Override
        Object eval(Object[][] rows) {
            if (function.equals("concat")) {
                StringBuilder text = new StringBuilder();
                for (Expr arg : args) {
                    Object value = arg.eval(rows);
                    text.append(value == null ? "" : Values.text(value));
                }
                return text.toString();
            }
            BigDecimal value = Values.toDecimal(args.get(0).eval(rows));
            int digits = args.size() > 1 ? Values.toDecimal(args.get(1).eval(rows)).intValue() : 0;
            return value == null ? null : value.setScale(digits, RoundingMode.HALF_UP);
        }
    }

    // ---------------------------------------------------------------- parser

    enum Kind { NUMBER, STRING, IDENT, SYMBOL, END }

    static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    static final class Parser {
        private static final List<String> KEYWORDS = List.of("and", "or", "not", "in", "is", "null", "case",
                "when", "then", "else", "end", "as");

        final String source;
        final List<Token> tokens = new ArrayList<>();
        int pos;

        Parser(String source) {
            this.source = source;
            tokenize();
        }

        static boolean isKeyword(String word) {
            return KEYWORDS.contains(word.toLowerCase(Locale.ROOT));
        }

        private void tokenize() {
            int i = 0;
            int n = source.length();
            while (i < n) {
                char c = source.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int end = source.indexOf('\'', i + 1);
                    if (end < 0) {
                        throw error("unclosed string");
                    }
                    tokens.add(new Token(Kind.STRING, source.substring(i + 1, end)));
                    i = end + 1;
                } else if (Character.isDigit(c)) {
                    int start = i;
                    while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(new Token(Kind.NUMBER, source.substring(start, i)));
                } else if (Character.isLetter(c) || c == '_') {
                    int start = i;
                    while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_'
                            || source.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(new Token(Kind.IDENT, source.substring(start, i)));
                } else if ((c == '<' || c == '>' || c == '!') && i + 1 < n
                        && (source.charAt(i + 1) == '=' || (c == '<' && source.charAt(i + 1) == '>'))) {
                    tokens.add(new Token(Kind.SYMBOL, source.substring(i, i + 2)));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.SYMBOL, String.valueOf(c)));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
            }
            tokens.add(new Token(Kind.END, ""));
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " in expression: " + source);
        }

        Token peek() {
            return tokens.get(pos);
        }

        boolean isWord(String word) {
            Token t = peek();
            return t.kind == Kind.IDENT && t.text.equalsIgnoreCase(word);
        }

        boolean isSymbol(String symbol) {
            Token t = peek();
            return t.kind == Kind.SYMBOL && t.text.equals(symbol);
        }

        void expectWord(String word) {
            if (!isWord(word)) {
                throw error("expected '" + word + "'");
            }
            pos++;
        }

        void expectSymbol(String symbol) {
            if (!isSymbol(symbol)) {
                throw error("expected '" + symbol + "'");
            }
            pos++;
        }

        void expectEnd() {
            if (peek().kind != Kind.END) {
                throw error("unexpected '" + peek().text + "'");
            }
        }

        String ident() {
            Token t = peek();
            if (t.kind != Kind.IDENT) {
                throw error("expected a name");
            }
            pos++;
            return t.text;
        }

        Expr or() {
            Expr left = and();
            while (isWord("or")) {
                pos++;
                left = new Logic("or", left, and());
            }
            return left;
        }

        Expr and() {
            Expr left = not();
            while (isWord("and")) {
                pos++;
                left = new Logic("and", left, not());
            }
            return left;
        }

        Expr not() {
            if (isWord("not")) {
                pos++;
                return new Logic("not", not(), null);
            }
            return comparison();
        }

        Expr comparison() {
            Expr left = additive();
            Token t = peek();
            if (t.kind == Kind.SYMBOL && List.of("=", "<>", "!=", "<", "<=", ">", ">=").contains(t.text)) {
                pos++;
                return new Compare(t.text, left, additive());
            }
            if (isWord("is")) {
                pos++;
                boolean negated = isWord("not");
                if (negated) {
                    pos++;
                }
                expectWord("null");
                return new IsNull(left, negated);
            }
            boolean negated = false;
            if (isWord("not") && tokens.get(pos + 1).kind == Kind.IDENT
                    && tokens.get(pos + 1).text.equalsIgnoreCase("in")) {
                pos++;
                negated = true;
            }
            if (isWord("in")) {
                pos++;
                expectSymbol("(");
                List<Expr> list = new ArrayList<>();
                if (!isSymbol(")")) {
                    list.add(or());
                    while (isSymbol(",")) {
                        pos++;
                        list.add(or());
                    }
                }
                expectSymbol(")");
                return new In(left, list, negated);
            }
            return left;
        }

        Expr additive() {
            Expr left = multiplicative();
            while (isSymbol("+") || isSymbol("-")) {
                left = new Arith(tokens.get(pos++).text, left, multiplicative());
            }
            return left;
        }

        Expr multiplicative() {
            Expr left = primary();
            while (isSymbol("*") || isSymbol("/")) {
                left = new Arith(tokens.get(pos++).text, left, primary());
            }
            return left;
        }

        Expr primary() {
            Token t = peek();
            switch (t.kind) {
                case NUMBER:
                    pos++;
                    return new Literal(t.text.contains(".") ? (Object) new BigDecimal(t.text) : (Object) Long.valueOf(t.text));
                case STRING:
                    pos++;
                    return new Literal(t.text);
                case SYMBOL:
                    if (t.text.equals("(")) {
                        pos++;
                        Expr inner = or();
                        expectSymbol(")");
                        return inner;
                    }
                    throw error("unexpected '" + t.text + "'");
                case IDENT:
                    return word();
                default:
                    throw error("unexpected end");
            }
        }

        Expr word() {
            String word = ident();
            String lower = word.toLowerCase(Locale.ROOT);
            switch (lower) {
                case "null":
                    return new Literal(null);
                case "case":
                    List<Expr> conditions = new ArrayList<>();
                    List<Expr> results = new ArrayList<>();
                    Expr otherwise = null;
                    while (isWord("when")) {
                        pos++;
                        conditions.add(or());
                        expectWord("then");
                        results.add(or());
                    }
                    if (isWord("else")) {
                        pos++;
                        otherwise = or();
                    }
                    expectWord("end");
                    return new Case(conditions, results, otherwise);
                default:
                    break;
            }
            if (isSymbol("(")) {
                pos++;
                List<Expr> args = new ArrayList<>();
                if (!isSymbol(")")) {
                    args.add(or());
                    while (isSymbol(",")) {
                        pos++;
                        args.add(or());
                    }
                }
                expectSymbol(")");
                return new Call(lower, args);
            }
            if (isKeyword(word)) {
                throw error("unexpected '" + word + "'");
            }
            return new Col(word);
        }
    }
}
