/*
 * Backs a dialog for defining a calculated field: the user builds an expression by clicking
 * entries in a field tree and a function tree, and each click inserts text at the caret of the
 * script box. On creation it loads both trees and copies the field, script, return type and model
 * id passed by the caller into the model. The search boxes rebuild the matching tree from the
 * typed text. After a successful operation it checks that the field name is unique. On confirm it
 * also requires a return type and script, rewrites the first ISHIERARCHY dimension argument to its
 * short code, validates the expression, and returns the values to the parent before closing.
 */
package kd.epm.epdm.formplugin.analytics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction.ExpressionValidator;
import kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction.ValidationResult;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.analytics.QueryDesignerFuncHelper;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;

public class QueryDesignerFuncPlugin extends AbstractFormPlugin implements TreeNodeClickListener, LeftTreeSearch {

    /**
     * Key inside the script box's client view state that holds the caret position, read when the
     * tree's own state carries none.
     */
    private static final String cursorIndexSign = "cursorIndex";

    /**
     * Case-insensitive; captures the first ISHIERARCHY argument up to its comma, in group 1 when
     * quoted and group 2 when bare. For example, IsHierarchy('Entity', x) gives group 1 = Entity,
     * and ISHIERARCHY(dept , x) gives group 2 = dept.
     */
    private static final Pattern ISHIERARCHY_PATTERN = Pattern.compile(
            "(?i)ISHIERARCHY\\s*\\(\\s*(?:['\"]([^'\"]+)['\"]|([^,()\\s]+))\\s*,");

    /**
     * Registers this plugin on both trees, so every node click from either tree reaches
     * treeNodeClick, which tells them apart by node id.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 获取 funcstreeviewap 控件
        TreeView funcTv = this.getView().getControl(EpdmAnalysisFuncEnum.funcstreeviewap.s());
        // 添加事件监听
        funcTv.addTreeNodeClickListener(this);
        // 获取 fieldstreeviewap 控件
        TreeView fieldTv = this.getView().getControl(EpdmAnalysisFuncEnum.fieldstreeviewap.s());
        // 添加事件监听
        fieldTv.addTreeNodeClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化字段树
        QueryDesignerFuncHelper.initFieldsTree(getView(), null);
        // 初始化函数树
        QueryDesignerFuncHelper.initFuncTree(getView(), null);
        if(null!=this.getView().getFormShowParameter()){
            //字段编码
            Object field = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.field.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.field.s(), field);
            //表达式编码
            Object script = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.script.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.script.s(), script);
            //返回类型编码
            Object returntype = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.returntype.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.returntype.s(), returntype);
        }
        //方案模型ID(分析模型id。外部传值)
        this.getModel().setValue(EpdmAnalysisFuncEnum.modelid.s(), this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.modelid.s()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加事件监听
        Search searchApField = this.getView().getControl("searchapfield");
        // Enter in the field search rebuilds the field tree filtered by the trimmed text; the
        // creation path passes null instead of a filter.
        searchApField.addEnterListener(evt -> {
            String match = evt.getText().trim();
            // 初始化字段树
            QueryDesignerFuncHelper.initFieldsTree(getView(), match);
        });
        // 添加事件监听
        Search searchApFunc = this.getView().getControl("searchapfunc");
        searchApFunc.addEnterListener(evt -> {
            String match = evt.getText().trim();
            // 初始化函数树
            QueryDesignerFuncHelper.initFuncTree(getView(), match);
        });
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Ids that are not Strings are ignored, as are ids ending in "_func" or starting with
        // "group_", which do nothing on click.
        Object nodeId = evt.getNodeId();
        if (nodeId instanceof String) {
            String id = String.valueOf(nodeId);
            if (id.endsWith("_func")) {
                return;
            }
            if (id.startsWith("group_")) {
                return;
            }
            // A "#" at index 2 or later marks a field node; for example "ab#c" has it at 2 and
            // inserts a field, while ids with "#" at index 0 or 1, or none, take the function
            // branch.
            if (id.indexOf("#") > 1) {
                // 如果是字段的话，往表达式->请输入表达式 插入节点名称
                int cursorIndex = this.getCursorIndex(false);
                QueryDesignerFuncHelper.nestFieldClick(getView(), getModel(), id, cursorIndex);
            } else {
                // 点击函数展示详情
                int cursorIndex = this.getCursorIndex(true);
                // The function branch also passes the funcremark Html control, which the helper
                // receives for showing the function's details.
                QueryDesignerFuncHelper.nestFuncClick(getView(), getModel(), id, (Html) getControl("funcremark"), cursorIndex);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //参数为控件编码
        List<String> controls =  Arrays.asList(EpdmAnalysisFuncEnum.field.s(),
                EpdmAnalysisFuncEnum.script.s(), EpdmAnalysisFuncEnum.returntype.s(),
                EpdmAnalysisFuncEnum.modelid.s());
        afterDoOperationCalc(this.getView(), args, controls);
    }

    protected void afterDoOperationCalc(IFormView view, AfterDoOperationEventArgs args, List<String> controls) {
        // 首先获取操作的结果
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null) {
            boolean success = operationResult.isSuccess();
            if (!success) {
                // 操作失败
                return;
            }
        }
        //字段名
        String field = D.s(view.getModel().getValue(EpdmAnalysisFuncEnum.field.s()));
        //字段名称校验
        ModelUtils.validityField(field);
        String currField = "";
        if (null != view.getFormShowParameter()) {
            currField = D.s(view.getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.field.s()));
        }
        // The existence check is skipped when the name equals the one passed in (ignoring case),
        // so re-confirming an existing field does not collide with itself.
        if (!field.equalsIgnoreCase(currField) && QueryDesignerFuncHelper.fieldExists(view, field)) {
            view.showTipNotification(String.format(ResManager.loadKDString("字段名称：%s，已经存在。", "QueryDesignerFuncPlugin_1", "epm-epml-formplugin", new Object[0]), field));
        } else {
            FormOperate formOperate = (FormOperate) args.getSource();
            //字段：%s
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("字段：%s", "QueryDesignerFuncPlugin_2", "epm-epml-formplugin", new Object[]{field});
            String operateName = (String) formOperate.getOption().getVariableValue("operatename");
            //确定
            if ("btnok".equals(args.getOperateKey())) {
                //校验字段类型
                String fieldType = D.s(view.getModel().getValue(EpdmAnalysisFuncEnum.returntype.s()));
                if(StringUtils.isEmpty(fieldType)){
                    view.showTipNotification(ResManager.loadKDString("字段类型未选择。", "QueryDesignerFuncPlugin_3", "epm-epml-formplugin", new Object[0]));
                    // Returning here, or at the invalid ISHIERARCHY check, skips the log call at
                    // the end.
                    return;
                }
                //校验表达式
                String script = D.s(view.getModel().getValue(EpdmAnalysisFuncEnum.script.s()));
                if(StringUtils.isEmpty(script)){
                    view.showTipNotification(ResManager.loadKDString("表达式未配置。", "QueryDesignerFuncPlugin_4", "epm-epml-formplugin", new Object[0]));
                } else {
                    // 检查是否包含ISHIERARCHY函数
                    if (script.toUpperCase().contains(EpdmQueryFuncsEnum.ISHIERARCHY.name())) {
                        String correctedScript = validateIsHierarchyParam(view, script);
                        if (correctedScript == null) {
                            view.showTipNotification(ResManager.loadKDString(
                                    "ISHIERARCHY函数的维度编码参数无效，请从字段树中选择或输入正确的维度简码。",
                                    "QueryDesignerFuncPlugin_5", "epm-epml-formplugin", new Object[0]));
                            return;
                        }
                        // 如果转换了业务字段名为简码，更新表达式
                        if (!script.equals(correctedScript)) {
                            script = correctedScript;
                            // 更新界面上的表达式
                            view.getModel().setValue(EpdmAnalysisFuncEnum.script.s(), script);// 更新模型
                            view.updateView(EpdmAnalysisFuncEnum.script.s());// 更新控件
                        }
                    }
                    ValidationResult validateResult = ExpressionValidator.validate(script);
                    if (validateResult.isInvalid()) {
                        view.showTipNotification(validateResult.getErrorMessage());
                    } else {
                        ExpressionValidator.clearCache();
                        // The parent gets the four control values plus the "$row" value it passed
                        // in, echoed back unchanged.
                        Map<String, Object> params = new HashMap<>(16);
                        for (String key : controls) {
                            params.put(key, view.getModel().getValue(key));
                        }
                        // 表格行
                        params.put("$row", view.getFormShowParameter().getCustomParam("$row"));

                        view.returnDataToParent(params);// 回传值
                        view.close();
                    }
                }
            }
            // 记录日志
            doWriteLog(view, new OpCodeInfo(formOperate.getOperateKey(), operateName), opDesc);
        }
    }

    /**
     * Delegates to the helper with the view's own model; called after the name check whether or
     * not the operation was confirm.
     */
    public void doWriteLog(IFormView view, OpCodeInfo opCode, MultiLangEnumBridge opDesc) {
        QueryDesignerControlHelper.writeLog(view, view.getModel(), opCode, opDesc);
    }

    /**
     * Returns -1 when no caret position can be read. The tree's view state is checked first under
     * the script key. Only when that state is not a Map does it fall back to the script box's own
     * state and its cursorIndex entry. A Map without the script key also yields -1.
     */
    private int getCursorIndex(boolean isFuncTreeView) {
        // 记录光标的位置
        String textAreaFieldKey = EpdmAnalysisFuncEnum.script.s();
        // 获取当前的结构树信息
        String funcTreeViewKey = isFuncTreeView ? EpdmAnalysisFuncEnum.funcstreeviewap.s() : EpdmAnalysisFuncEnum.fieldstreeviewap.s();
        int cursorIndex = -1;
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(funcTreeViewKey);
        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) listPostData;
            if (map.get(textAreaFieldKey) != null)
                cursorIndex = (int) map.get(textAreaFieldKey);
        } else {
            // 获取文本框的光标index
            listPostData = proxy.getViewState(textAreaFieldKey);
            if (listPostData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) listPostData;
                cursorIndex = (int) map.getOrDefault(cursorIndexSign, -1);
            }
        }
        return cursorIndex;
    }

    /*
    验证ISHIERARCHY函数第一个参数(维度编码)的合法性
    如果是业务字段名则转为简码
    @return 如果有效返回转换后的脚本，无效返回null
    */
    private String validateIsHierarchyParam(IFormView view, String script) {
        // A null return makes the caller reject the script, so a missing show parameter also
        // counts as invalid.
        if (StringUtils.isEmpty(script) || view.getFormShowParameter() == null) {
            return null;
        }

        // 提取ISHIERARCHY函数的第一个参数
        Matcher matcher = ISHIERARCHY_PATTERN.matcher(script);
        // Only the first ISHIERARCHY occurrence is examined; a call with no comma after its first
        // argument does not match and is rejected.
        if (!matcher.find()) {
            return null; // 未找到ISHIERARCHY函数或参数格式不正确
        }

        // 获取维度参数（优先使用引号内容，如果没有则使用无引号内容）
        // 使用组索引 1 代表有引号内容，2代表无引号内容
        int groupIndex = matcher.group(1) != null ? 1 : 2;
        // Trimming matters for quoted arguments, where spaces inside the quotes are captured by
        // group 1.
        String dimParam = matcher.group(groupIndex).trim();

        // 获取字段列表
        Object obj = view.getFormShowParameter().getCustomParam("fields");
        // The accepted dimensions come only from the "fields" custom parameter; without a
        // JSONArray there every argument is invalid.
        if (!(obj instanceof JSONArray)) {
            return null;
        }
        JSONArray fields = (JSONArray) obj;

        // 检查参数是否是合法的简码
        for (Object field : fields) {
            if (!(field instanceof JSONObject)) {
                continue;
            }

            JSONObject fieldObj = (JSONObject) field;
            String code = fieldObj.getString("mp_number");

            // 如果参数已经是合法的简码，无需替换
            if (!StringUtils.isEmpty(code) && dimParam.equalsIgnoreCase(code)) {
                return script; // 返回原始脚本
            }
        }

        // 检查参数是否是业务字段名，如果是则需要转为简码
        for (Object field : fields) {
            if (!(field instanceof JSONObject)) {
                continue;
            }

            JSONObject fieldObj = (JSONObject) field;
            String businessName = fieldObj.getString("field");

            // 如果参数是业务字段名，则替换为简码
            if (!StringUtils.isEmpty(businessName) && dimParam.equalsIgnoreCase(businessName)) {
                String code = fieldObj.getString("mp_number");
                if (!StringUtils.isEmpty(code)) {
                    // 将该参数位置的业务字段名替换为简码
                    StringBuilder sb = new StringBuilder(script);
                    // Only the captured span is replaced, so quotes and the rest of the script
                    // stay intact. For example, ISHIERARCHY("dept", 'X') with an entry {field:
                    // dept, mp_number: DP} becomes ISHIERARCHY("DP", 'X').
                    sb.replace(matcher.start(groupIndex), matcher.end(groupIndex), code);
                    return sb.toString();
                }
                // A matching business name with no mp_number is still accepted, and the script is
                // left unchanged.
                return script; // 返回原始脚本
            }
        }

        // 参数既不是合法简码也不是业务字段名
        return null;
    }
}
