// Stand-in for the maker's shared library: checks calculated-field expressions (brackets, quotes, operators).
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.resource.ResManager;

public final class ExpressionValidator {

    private static final Map<String, ValidationResult> CACHE = new ConcurrentHashMap<>();

    private ExpressionValidator() {
    }

    public static ValidationResult validate(String script) {
        return CACHE.computeIfAbsent(script == null ? "" : script, ExpressionValidator::check);
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static ValidationResult check(String s) {
        if (s.trim().isEmpty()) {
            return new ValidationResult(ResManager.loadKDString("表达式不能为空。", "ExpressionValidator_0", "epm-epbs-business"));
        }
        Deque<Character> open = new ArrayDeque<>();
        Character quote = null;
        for (char c : s.toCharArray()) {
            if (quote != null) {
                quote = c == quote ? null : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(' || c == '[') {
                open.push(c);
            } else if (c == ')' || c == ']') {
                if (open.isEmpty() || open.pop() != (c == ')' ? '(' : '[')) {
                    return new ValidationResult(ResManager.loadKDString("表达式括号不匹配。", "ExpressionValidator_1", "epm-epbs-business"));
                }
            }
        }
        if (quote != null || !open.isEmpty()) {
            return new ValidationResult(ResManager.loadKDString("表达式括号或引号不匹配。", "ExpressionValidator_2", "epm-epbs-business"));
        }
        String t = s.trim();
        if ("+-*/".indexOf(t.charAt(t.length() - 1)) >= 0) {
            return new ValidationResult(ResManager.loadKDString("表达式不能以运算符结尾。", "ExpressionValidator_3", "epm-epbs-business"));
        }
        return new ValidationResult(null);
    }
}
