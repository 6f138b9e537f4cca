/*
 * Classifies column data types as numeric and turns the rows of a filter entry into a
 * parameterised WHERE clause. likeNumber strips any length or precision part from the lower-cased
 * type and looks it up in a fixed list. getWhereFromFilterEntity walks the rows in order and reads
 * each cell through col, so missing cells behave like empty text.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Data-type checks of the ETL data preview.
 */
public class EtlDataViewHelper {

    /**
     * Base type names in lower case; a type with a suffix such as "decimal(18,2)" is matched after
     * cutting it at the first parenthesis.
     */
    private static final List<String> NUMBER_TYPES =
            Arrays.asList("int", "integer", "long", "bigint", "decimal", "number", "numeric", "double", "float",
                    "bigdecimal", "smallint");

    private EtlDataViewHelper() {
    }

    /**
     * @return true when dataType is a numeric type; an empty type counts as numeric only when defVal is "1"
     */
    public static boolean likeNumber(String dataType, String defVal) {
        if (dataType == null || dataType.trim().isEmpty()) {
            return "1".equals(defVal);
        }
        // Locale.ROOT keeps lower-casing independent of the server locale. Example:
        // "NUMERIC(10,2)" becomes "numeric(10,2)", p is 7, and "numeric" is in the list, so the
        // result is true; "varchar(50)" gives false.
        String t = dataType.toLowerCase(Locale.ROOT);
        int p = t.indexOf('(');
        return NUMBER_TYPES.contains(p > 0 ? t.substring(0, p) : t);
    }

    /**
     * Builds the WHERE clause of a filter entry with "?" for each value, e.g. "(amount > ?) and (org in (?,?))".
     *
     * @throws KDBizException when a row lacks its field or has an unknown compare type
     */
    public static String getWhereFromFilterEntity(DynamicObjectCollection rows, FilterEntityKey key) {
        StringBuilder where = new StringBuilder();
        // Counted from one so error messages name rows as the user sees them.
        int rowNo = 0;
        for (DynamicObject row : rows) {
            rowNo++;
            String field = col(row, key.getField());
            String compare = col(row, key.getCompareType());
            if (field.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("第%s行的字段不能为空。", "EtlDataViewHelper_1",
                        "epm-epml-formplugin", rowNo));
            }
            // The literal "<>" is taken as not-equal before the lookup; any other text that get
            // cannot resolve ends in the error below.
            CompareTypeEnum type = "<>".equals(compare) ? CompareTypeEnum.NE : CompareTypeEnum.get(compare);
            if (type == null) {
                throw new KDBizException(ResManager.loadKDString("第%s行的比较方式不正确。", "EtlDataViewHelper_2",
                        "epm-epml-formplugin", rowNo));
            }
            String cond;
            if (type == CompareTypeEnum.IS_NULL || type == CompareTypeEnum.IS_NOT_NULL) {
                cond = field + (type == CompareTypeEnum.IS_NULL ? " is null" : " is not null");
            } else if (type == CompareTypeEnum.IN || type == CompareTypeEnum.NOT_IN) {
                // One placeholder per comma-separated value, so "a,b,c" gives three. "" splits to
                // one part and ",," to none, and max keeps at least one placeholder so the list is
                // never "()".
                int n = Math.max(1, col(row, key.getValue()).split(",").length);
                cond = field + " " + type.getName() + " (" + String.join(",", Collections.nCopies(n, "?")) + ")";
            } else {
                cond = field + " " + type.getName() + " ?";
            }
            // The first row's link is never read; each later row is joined by its own link, or by
            // "and" when that is empty.
            if (where.length() > 0) {
                String link = col(row, key.getLink());
                where.append(' ').append(link.isEmpty() ? "and" : link).append(' ');
            }
            where.append(col(row, key.getLeftBracket())).append('(').append(cond).append(')')
                    .append(col(row, key.getRightBracket()));
        }
        // Values never enter the text, only placeholders in row order; an empty rows collection
        // gives an empty string.
        return where.toString();
    }

    private static String col(DynamicObject row, String key) {
        Object v = IDataModelUtils.getObjectValue(row, key);
        return v == null ? "" : v.toString().trim();
    }
}
