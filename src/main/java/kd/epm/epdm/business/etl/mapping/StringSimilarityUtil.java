/*
 * Scores how alike two strings are by filling a longest-common-subsequence table and scaling its
 * length by the two string lengths, so identical strings give 1 and strings with no common
 * character give 0.
 */
package kd.epm.epdm.business.etl.mapping;

import java.util.Locale;

/**
 * Similarity of two strings in [0, 1]: twice the longest common subsequence over the summed lengths.
 */
public class StringSimilarityUtil {

    /** Case-insensitive longest common subsequence; any other algorithm (or null) compares case-sensitively. */
    public static final String IG_CASE_LCS = "IgCaseLongestCommonSubsquence";

    private StringSimilarityUtil() {
    }

    /**
     * Null or empty input gives 0, which also keeps the final division away from a zero
     * denominator. Otherwise every character of a is matched against every character of b, so cost
     * grows with the product of the two lengths.
     */
    public static double calculateSimilarity(String algorithm, String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return 0D;
        }
        // Lower-casing with Locale.ROOT keeps the case-insensitive result the same whatever the
        // server's default locale is.
        if (IG_CASE_LCS.equals(algorithm)) {
            a = a.toLowerCase(Locale.ROOT);
            b = b.toLowerCase(Locale.ROOT);
        }
        // Cell [i][j] holds the subsequence length of the first i characters of a and the first j
        // of b; row 0 and column 0 stay 0 as the empty-prefix base.
        int[][] lcs = new int[a.length() + 1][b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                lcs[i][j] = a.charAt(i - 1) == b.charAt(j - 1) ? lcs[i - 1][j - 1] + 1
                        : Math.max(lcs[i - 1][j], lcs[i][j - 1]);
            }
        }
        // Example: "abc" and "abd" share "ab", so 2 * 2 / (3 + 3) = 0.667.
        return 2D * lcs[a.length()][b.length()] / (a.length() + b.length());
    }
}
