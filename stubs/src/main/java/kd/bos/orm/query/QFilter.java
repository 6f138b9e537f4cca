// Host stand-in: a filter condition (field, operator, value) with and/or; evaluated in memory against rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Unlike the platform's QFilter, which the ORM turns into a SQL condition for the database to
 * evaluate, this stub tests each row in Java, so like, ftlike, case and text ordering follow the
 * regex, BigDecimal and String rules below.
 */
public class QFilter implements Serializable {
    private static final Pattern COND = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Parses "a = ? and b in (?) ..." (conditions joined by and/or) with the given parameters. */
    public static QFilter of(String expr, Object... params) {
        QFilter root = null;
        int next = 0;
        String[] parts = expr.split("(?i)\\s+(?=(and|or)\\s)");
        for (String part : parts) {
            String op = "and";
            String s = part.trim();
            if (s.toLowerCase().startsWith("and ") || s.toLowerCase().startsWith("or ")) {
                op = s.substring(0, s.indexOf(' ')).toLowerCase();
                s = s.substring(s.indexOf(' ') + 1);
            }
            Matcher m = COND.matcher(s);
            if (!m.matches()) {
                throw new IllegalArgumentException("filter: " + expr);
            }
            String raw = m.group(3);
            Object v;
            if (raw.contains("?")) {
                v = params[next++];
            } else if (raw.startsWith("(")) {
                List<Object> list = new ArrayList<>();
                for (String x : raw.substring(1, raw.length() - 1).split(",")) {
                    list.add(literal(x.trim()));
                }
                v = list;
            } else {
                v = raw.isEmpty() ? null : literal(raw);
            }
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            root = root == null ? f : "or".equals(op) ? root.or(f) : root.and(f);
        }
        return root;
    }

    private static Object literal(String s) {
        if (s.startsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** True when a row passes every filter; with an entry row given, paths through that entry use it. */
    public static boolean testAll(DynamicObject row, String entry, DynamicObject entryRow, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, entry, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject row) {
        return test(row, null, null);
    }

    public boolean test(DynamicObject row, String entry, DynamicObject entryRow) {
        boolean r = testSelf(row, entry, entryRow);
        for (Object[] n : nests) {
            boolean x = ((QFilter) n[1]).test(row, entry, entryRow);
            r = "or".equals(n[0]) ? r || x : r && x;
        }
        return r;
    }

    /** The values a dotted path reaches in a row (several through entry rows). */
    public static List<Object> values(Object cur, String path, String entry, DynamicObject entryRow) {
        List<Object> out = new ArrayList<>();
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            out.add(new BigDecimal(path));
            return out;
        }
        collect(cur, path.split("\\."), 0, entry, entryRow, out);
        return out;
    }

    private static void collect(Object cur, String[] parts, int i, String entry, DynamicObject entryRow, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) cur).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : (DynamicObjectCollection) cur) {
                collect(r, parts, i, entry, entryRow, out);
            }
            return;
        }
        if (i == parts.length || cur == null) {
            out.add(i == parts.length ? cur : null);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String p = parts[i];
        Object v = "id".equals(p) ? d.getPkValue() : d.containsProperty(p) || p.endsWith("_id") ? d.get(p) : null;
        if (entryRow != null && p.equals(entry) && v instanceof DynamicObjectCollection) {
            v = entryRow;
        }
        collect(v, parts, i + 1, entry, entryRow, out);
    }

    private boolean testSelf(DynamicObject row, String entry, DynamicObject entryRow) {
        if (property == null) {
            return true;
        }
        List<Object> vals = values(row, property, entry, entryRow);
        if (vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (match(v instanceof DynamicObject && byNumber() ? ((DynamicObject) v).get("number") : norm(v))) {
                return true;
            }
        }
        return false;
    }

    /** A basedata compared with text (not ids) is compared by its number, as for text-keyed basedata. */
    private boolean byNumber() {
        List<Object> l = toList(value);
        return !l.isEmpty() && l.stream().allMatch(x -> x instanceof String && num(x) == null);
    }

    private boolean match(Object v) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "=":
            case "==":
                return eq(v, norm(value));
            case "!=":
            case "<>":
                return !eq(v, norm(value));
            case ">":
                return cmp(v, value) > 0 && v != null;
            case ">=":
                return v != null && cmp(v, value) >= 0;
            case "<":
                return v != null && cmp(v, value) < 0;
            case "<=":
                return v != null && cmp(v, value) <= 0;
            case "in":
            case "not in":
                boolean in = false;
                for (Object x : toList(value)) {
                    in |= eq(v, norm(x));
                }
                return in == "in".equals(cp);
            case "like":
            case "not like":
            case "ftlike":
                String pat = String.valueOf(value);
                if ("ftlike".equals(cp) && !pat.contains("%")) {
                    pat = "%" + pat + "%";
                }
                boolean like = v != null && Pattern.compile(("\\Q" + pat + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(v)).matches();
                return like != "not like".equals(cp);
            default:
                return eq(v, norm(value));
        }
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> l = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
        } else {
            l.add(value);
        }
        return l;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.getDynamicObjectType().getProperties().containsKey("fbasedataid") ? norm(d.get("fbasedataid")) : d.getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return cmp(a, b) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** Compares two values (numbers, dates, else text); null first. */
    public static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Object x = DynamicSimpleProperty.convert(Date.class, a);
            Object y = DynamicSimpleProperty.convert(Date.class, b);
            if (x instanceof Date && y instanceof Date) {
                return ((Date) x).compareTo((Date) y);
            }
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + (value != null && value.getClass().isArray() ? Arrays.toString(toList(value).toArray()) : value)));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
