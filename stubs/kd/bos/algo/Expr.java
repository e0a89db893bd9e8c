/*
 * Parses text by recursive descent into a tree, binding loosest to tightest: or, and, not, one
 * comparison (with is null, in, like and their not forms), plus and minus, times, divide and
 * modulo, unary minus, then literals, calls, brackets and field paths. eval walks the tree, taking
 * field values from the supplied function. Comparisons and like give false when either side is
 * null, in and not in when the left is, and arithmetic gives null. Two Longs stay Long except
 * under division, which uses BigDecimal with DECIMAL128, and + joins text when either side is a
 * String.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in host: the expression language of DataSet filters, added fields and ORM select items
 * (comparisons, and/or/not, in, is null, like, arithmetic, concat, iif, literals and field paths).
 */
public final class Expr {
    private final String kind;
    private final Object value;
    private final List<Expr> args;

    private Expr(String kind, Object value, List<Expr> args) {
        this.kind = kind;
        this.value = value;
        this.args = args;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (p.peek() != null) {
            throw new IllegalArgumentException("unexpected '" + p.peek() + "' in: " + text);
        }
        return e;
    }

    /** Parses "expr [as] alias"; returns the expression and the alias (null when none). */
    public static Object[] parseWithAlias(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        String alias = null;
        String t = p.peek();
        if (t != null && "as".equalsIgnoreCase(t)) {
            p.next();
            t = p.peek();
        }
        if (t != null) {
            alias = p.next();
            if (alias.startsWith("\"")) {
                alias = alias.substring(1, alias.length() - 1);
            }
        }
        if (p.peek() != null) {
            throw new IllegalArgumentException("unexpected '" + p.peek() + "' in: " + text);
        }
        return new Object[] {e, alias};
    }

    /** Splits a comma list at the top level (not inside brackets or quotes). */
    public static List<String> splitList(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(sb.toString().trim());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        if (sb.toString().trim().length() > 0) {
            items.add(sb.toString().trim());
        }
        return items;
    }

    /** The field paths the expression reads. */
    public Set<String> fields() {
        Set<String> set = new LinkedHashSet<>();
        collect(set);
        return set;
    }

    private void collect(Set<String> set) {
        if ("field".equals(kind)) {
            set.add((String) value);
        }
        for (Expr a : args) {
            a.collect(set);
        }
    }

    /** The path when the whole expression is one field, else null. */
    public String fieldPath() {
        return "field".equals(kind) ? (String) value : null;
    }

    public Object eval(Function<String, Object> fields) {
        switch (kind) {
            case "lit":
                return value;
            case "field":
                return fields.apply((String) value);
            case "list": {
                List<Object> l = new ArrayList<>();
                for (Expr a : args) {
                    l.add(a.eval(fields));
                }
                return l;
            }
            case "fn":
                return call((String) value, fields);
            case "not":
                return !truth(args.get(0).eval(fields));
            case "neg": {
                Object v = args.get(0).eval(fields);
                return v == null ? null : v instanceof Long ? (Object) (-(Long) v) : (Object) dec(v).negate();
            }
            default:
                return binary(kind, fields);
        }
    }

    private Object call(String fn, Function<String, Object> fields) {
        List<Object> vals = new ArrayList<>();
        for (Expr a : args) {
            vals.add(a.eval(fields));
        }
        switch (fn) {
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Object v : vals) {
                    sb.append(v == null ? "" : text(v));
                }
                return sb.toString();
            }
            case "isnull":
            case "ifnull":
            case "coalesce":
                for (Object v : vals) {
                    if (v != null) {
                        return v;
                    }
                }
                return null;
            case "iif":
                return truth(vals.get(0)) ? vals.get(1) : vals.get(2);
            default:
                throw new IllegalArgumentException("unknown function " + fn);
        }
    }

    private Object binary(String op, Function<String, Object> fields) {
        if ("and".equals(op)) {
            return truth(args.get(0).eval(fields)) && truth(args.get(1).eval(fields));
        }
        if ("or".equals(op)) {
            return truth(args.get(0).eval(fields)) || truth(args.get(1).eval(fields));
        }
        Object l = args.get(0).eval(fields);
        Object r = args.get(1).eval(fields);
        switch (op) {
            case "isnull":
                return l == null;
            case "in":
            case "notin": {
                boolean found = false;
                for (Object o : (Collection<?>) r) {
                    if (l != null && o != null && compare(l, o) == 0) {
                        found = true;
                    }
                }
                return "in".equals(op) == found && l != null;
            }
            case "like": {
                if (l == null || r == null) {
                    return false;
                }
                String regex = text(r).replace(".", "\\.").replace("%", ".*").replace("_", ".");
                return text(l).matches(regex);
            }
            case "+":
                if (l instanceof String || r instanceof String) {
                    return (l == null ? "" : text(l)) + (r == null ? "" : text(r));
                }
                // fall through
            case "-":
            case "*":
            case "/":
            case "%":
                return arith(op, l, r);
            default:
                if (l == null || r == null) {
                    return false;
                }
                int c = compare(l, r);
                switch (op) {
                    case "=":
                        return c == 0;
                    case "!=":
                        return c != 0;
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

    private static Object arith(String op, Object l, Object r) {
        if (l == null || r == null) {
            return null;
        }
        if (l instanceof Long && r instanceof Long && !"/".equals(op)) {
            long a = (Long) l, b = (Long) r;
            return "+".equals(op) ? a + b : "-".equals(op) ? a - b : "*".equals(op) ? a * b : a % b;
        }
        BigDecimal a = dec(l), b = dec(r);
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            case "/":
                return a.divide(b, MathContext.DECIMAL128);
            default:
                return a.remainder(b);
        }
    }

    public static BigDecimal dec(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v.toString()));
    }

    /** Orders two values: numbers by value, booleans against numbers and text, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number && b instanceof Number
                || a instanceof Number && isNumber(b) || b instanceof Number && isNumber(a)) {
            return dec(a).compareTo(dec(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    private static boolean isNumber(Object o) {
        return o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    int j = i + 1;
                    StringBuilder sb = new StringBuilder().append(c);
                    while (j < s.length()) {
                        if (s.charAt(j) == c) {
                            if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(j++));
                    }
                    tokens.add(sb.append(c).toString());
                    i = j + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                            || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")
                            || two.equals("==")) {
                        tokens.add(two);
                        i += 2;
                    } else {
                        tokens.add(String.valueOf(c));
                        i++;
                    }
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        String next() {
            return tokens.get(pos++);
        }

        boolean accept(String t) {
            if (t.equalsIgnoreCase(peek() == null ? "" : peek())) {
                pos++;
                return true;
            }
            return false;
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = new Expr("or", null, List.of(e, and()));
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Expr("and", null, List.of(e, not()));
            }
            return e;
        }

        Expr not() {
            if (accept("not")) {
                return new Expr("not", null, List.of(not()));
            }
            return cmp();
        }

        Expr cmp() {
            Expr e = add();
            String t = peek();
            if (t == null) {
                return e;
            }
            String op = t.toLowerCase();
            if (op.equals("=") || op.equals("==") || op.equals("!=") || op.equals("<>") || op.equals("<")
                    || op.equals("<=") || op.equals(">") || op.equals(">=")) {
                next();
                op = op.equals("==") ? "=" : op.equals("<>") ? "!=" : op;
                return new Expr(op, null, List.of(e, add()));
            }
            if (op.equals("is")) {
                next();
                boolean neg = accept("not");
                accept("null");
                Expr isnull = new Expr("isnull", null, List.of(e, new Expr("lit", null, List.of())));
                return neg ? new Expr("not", null, List.of(isnull)) : isnull;
            }
            boolean neg = false;
            if (op.equals("not")) {
                next();
                neg = true;
                op = peek().toLowerCase();
            }
            if (op.equals("in")) {
                next();
                accept("(");
                List<Expr> items = new ArrayList<>();
                while (!accept(")")) {
                    items.add(add());
                    accept(",");
                }
                return new Expr(neg ? "notin" : "in", null, List.of(e, new Expr("list", null, items)));
            }
            if (op.equals("like")) {
                next();
                Expr like = new Expr("like", null, List.of(e, add()));
                return neg ? new Expr("not", null, List.of(like)) : like;
            }
            return e;
        }

        Expr add() {
            Expr e = mul();
            while ("+".equals(peek()) || "-".equals(peek())) {
                e = new Expr(next(), null, List.of(e, mul()));
            }
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
                e = new Expr(next(), null, List.of(e, unary()));
            }
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                return new Expr("neg", null, List.of(unary()));
            }
            return primary();
        }

        Expr primary() {
            String t = next();
            char c = t.charAt(0);
            if (t.equals("(")) {
                Expr e = or();
                accept(")");
                return e;
            }
            if (c == '\'' || c == '"') {
                return new Expr("lit", t.substring(1, t.length() - 1), List.of());
            }
            if (Character.isDigit(c)) {
                Object v = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
                return new Expr("lit", v, List.of());
            }
            if (t.equalsIgnoreCase("null")) {
                return new Expr("lit", null, List.of());
            }
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                return new Expr("lit", Boolean.valueOf(t.toLowerCase()), List.of());
            }
            if (accept("(")) {
                List<Expr> fnArgs = new ArrayList<>();
                while (!accept(")")) {
                    fnArgs.add(or());
                    accept(",");
                }
                return new Expr("fn", t.toLowerCase(), fnArgs);
            }
            return new Expr("field", t, List.of());
        }
    }
}
