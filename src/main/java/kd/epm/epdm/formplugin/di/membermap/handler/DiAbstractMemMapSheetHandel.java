/*
 * Base class for member-mapping sheets. build() has the subclass lay out the sheet, then scans
 * caption row 1 to index its member columns. Columns before firstSrcCol are indexed as target
 * columns and the rest as source columns. check() hands straight to the subclass's save checks.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.Sheet;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;

/**
 * Base of the member-mapping sheets: the sheet, its member columns by entity sign, and the checks
 * and loading a concrete layout provides.
 */
public abstract class DiAbstractMemMapSheetHandel {

    protected final IDIMemberMappingPlugin plugin;
    protected String spreadKey = "spreadap";
    /**
     * Upper row bound a layout may use.
     */
    protected int maxrow = 1000;
    /**
     * Number of columns that build() and isAllNone scan; a subclass must set it in buildSheet, or
     * nothing is indexed.
     */
    protected int realcol;
    /**
     * Set through cacheFirstSrcCol during buildSheet; while it stays 0, every indexed column
     * counts as a source column.
     */
    protected int firstSrcCol;
    /**
     * Keys are sign#column, so the same sign in two columns, such as entity#1 and entity#3, keeps
     * both.
     */
    protected Map<String, Integer> targetSignColIndex = new LinkedHashMap<>();
    protected Map<String, Integer> srcSignColIndex = new LinkedHashMap<>();
    private final Sheet sheet = new Sheet();

    protected DiAbstractMemMapSheetHandel(IDIMemberMappingPlugin plugin) {
        this.plugin = plugin;
    }

    /** Builds the sheet and indexes its member code columns (caption row 1). */
    public void build() {
        buildSheet();
        // Clearing first keeps a rebuild from leaving stale columns behind.
        targetSignColIndex.clear();
        srcSignColIndex.clear();
        for (int col = 0; col < realcol; col++) {
            Object sign = sheet.getCell(1, col).getUserObject("entitysign");
            // The operator and weight columns carry signs but are not member columns, so they are
            // left out of both maps.
            if (sign != null && !"_enum_computeoprt".equals(sign) && !"weight".equals(sign)) {
                (col < firstSrcCol ? targetSignColIndex : srcSignColIndex).put(sign + "#" + col, col);
            }
        }
    }

    public void check(Map<String, Integer> maxOrderMap) {
        checkBeforeSave(maxOrderMap);
    }

    public Sheet getSheet() {
        return sheet;
    }

    protected abstract void buildSheet();

    protected abstract void checkBeforeSave(Map<String, Integer> maxOrderMap);

    protected abstract void fillData(Map<String, Integer> maxOrderMap);

    protected abstract boolean showLevel();

    protected abstract boolean showOrder();

    /** Whether the operator and weight columns are shown. */
    protected boolean showComputeOprt() {
        return true;
    }

    /**
     * An entity of model1 and a number of Entity give model1|Entity.
     */
    protected String buildEntityNameByNode(MemAndComVO.Node node) {
        return node.getEntity() + "|" + node.getNumber();
    }

    protected void cacheFirstSrcCol(int col) {
        firstSrcCol = col;
    }

    protected Map<String, Object> getStyleMap(boolean header) {
        Map<String, Object> style = new HashMap<>(2);
        // Header cells get a grey background and are locked; body cells get white and stay
        // editable.
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), header ? "#F2F2F2" : "#FFFFFF");
        style.put(SpreadProperties.SetCellStyleMethod.LOCKED.k(), header);
        return style;
    }

    /**
     * True when every scanned cell of the row is null or blank, so it can be skipped as an empty
     * row.
     */
    protected boolean isAllNone(int row) {
        for (int col = 0; col < realcol; col++) {
            if (!cellIsNull(sheet.getCell(row, col))) {
                return false;
            }
        }
        return true;
    }

    protected boolean cellIsNull(Cell cell) {
        // A value made only of whitespace counts as empty.
        return cell == null || cell.getValue() == null || cell.getValue().toString().trim().isEmpty();
    }
}
