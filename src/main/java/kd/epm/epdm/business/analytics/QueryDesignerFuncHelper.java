/*
 * Fills the two trees of the function editor and inserts the clicked node into the script field.
 * Fields come from the form's custom param "fields", given either as a JSONArray or as its JSON
 * text, and each becomes a node under the field root. Functions come from EpdmQueryFuncsEnum and
 * are hung under group nodes created the first time a group appears. Clicking a node inserts its
 * field name, or the function name followed by "()", at the cursor through one shared insert,
 * which rewrites the whole script value and refreshes that field on the view.
 */
package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;

/**
 * Field and function trees of the function editor, and inserting their nodes into the script.
 * Field nodes are "fields#&lt;field&gt;"; function groups "group_&lt;group&gt;"; roots end with "_func".
 */
public final class QueryDesignerFuncHelper {

    private static final String FIELD_ROOT = "fields_func";
    private static final String FUNC_ROOT = "all_func";
    private static final String FIELD_PREFIX = "fields#";

    private QueryDesignerFuncHelper() {
    }

    /** Fills the field tree from the custom param "fields", filtered by number or name. */
    public static void initFieldsTree(IFormView view, String filter) {
        TreeView tree = view.getControl(EpdmAnalysisFuncEnum.fieldstreeviewap.s());
        // Both trees are rebuilt from scratch on every call, so filtering again never leaves nodes
        // from an earlier filter.
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", FIELD_ROOT, "字段");
        tree.addNode(root);
        for (JSONObject f : fields(view)) {
            String field = f.getString("field");
            // A field without a name shows and matches by its field key.
            String name = f.getString("name") == null ? field : f.getString("name");
            if (matches(filter, field, name)) {
                tree.addNode(new TreeNode(FIELD_ROOT, FIELD_PREFIX + field, name + "(" + field + ")"));
            }
        }
    }

    public static void initFuncTree(IFormView view, String filter) {
        initFuncTree(view, filter, Arrays.asList(EpdmQueryFuncsEnum.values()));
    }

    /** Fills the function tree by group with the supported functions, filtered by name. */
    public static void initFuncTree(IFormView view, String filter, List<EpdmQueryFuncsEnum> supported) {
        TreeView tree = view.getControl(EpdmAnalysisFuncEnum.funcstreeviewap.s());
        tree.deleteAllNodes();
        tree.addNode(new TreeNode("", FUNC_ROOT, "函数"));
        for (EpdmQueryFuncsEnum func : supported) {
            if (!matches(filter, func.name(), func.getSyntax())) {
                continue;
            }
            String group = "group_" + func.getGroup();
            // Group nodes are created lazily, so a group with no matching function never appears.
            // Groups keep the order of their first matching function.
            if (tree.getNode(group) == null) {
                tree.addNode(new TreeNode(FUNC_ROOT, group, func.getGroup()));
            }
            tree.addNode(new TreeNode(group, func.name(), func.name()));
        }
    }

    /** Inserts the field of a field node into the script at the cursor (-1: at the end). */
    public static void nestFieldClick(IFormView view, IDataModel model, String nodeId, int cursor) {
        // Everything after the first '#' is the field, so "fields#a#b" inserts "a#b". A node id
        // without '#' is inserted whole, since indexOf gives -1 and substring starts at 0.
        insert(view, model, nodeId.substring(nodeId.indexOf('#') + 1), cursor);
    }

    /** Inserts a function call into the script and shows the function's description. */
    public static void nestFuncClick(IFormView view, IDataModel model, String nodeId, Html remark, int cursor) {
        EpdmQueryFuncsEnum func;
        try {
            // A node that is not a function constant, such as a root or group node, does nothing.
            func = EpdmQueryFuncsEnum.valueOf(nodeId);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (remark != null) {
            // The description is shown only when a remark control is given, and before the call is
            // inserted.
            remark.setConent(func.getSyntax() + "<br/>" + func.getDesc());
        }
        insert(view, model, func.name() + "()", cursor);
    }

    /** Whether another field of the query already has this name. */
    public static boolean fieldExists(IFormView view, String field) {
        // A field entry without a "field" key never matches, since equalsIgnoreCase(null) is
        // false.
        return fields(view).stream().anyMatch(f -> field.equalsIgnoreCase(f.getString("field")));
    }

    private static void insert(IFormView view, IDataModel model, String text, int cursor) {
        String key = EpdmAnalysisFuncEnum.script.s();
        Object value = model.getValue(key);
        String script = value == null ? "" : value.toString();
        // A cursor below 0 or past the end appends the text. For the script "ab(c)" with cursor 3,
        // inserting "x" gives "ab(xc)".
        int pos = cursor < 0 || cursor > script.length() ? script.length() : cursor;
        model.setValue(key, script.substring(0, pos) + text + script.substring(pos));
        view.updateView(key);
    }

    private static boolean matches(String filter, String number, String name) {
        // A null or empty filter matches everything. The number is compared lower-cased, so it
        // matches regardless of case; the name is compared as given, so it is case-sensitive.
        return filter == null || filter.isEmpty() || number.toLowerCase().contains(filter.toLowerCase())
                || (name != null && name.contains(filter));
    }

    private static List<JSONObject> fields(IFormView view) {
        Object obj = view.getFormShowParameter().getCustomParam("fields");
        // Anything other than a JSONArray or a String, including an absent param, yields no
        // fields.
        JSONArray arr = obj instanceof JSONArray ? (JSONArray) obj
                : obj instanceof String ? JSONArray.parseArray((String) obj) : new JSONArray();
        return arr.toJavaList(JSONObject.class);
    }
}
