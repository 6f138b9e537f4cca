/*
 * Default methods that let an implementing plugin show an OperationResult in the modal
 * bos_operationresult form. The form receives the first five error messages, a flag for further
 * ones, and a map from successful ids to numbers. The full serialized result goes into the page
 * cache under "operationresult".
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

public interface IOperationResult {
    /**
     * 在统一的结果反馈界面中展示操作结果
     * @param title 标题
     * @param result 执行结果
     * @param pageCache 界面缓存
     * @param formView 界面视图
     */
    default void showOperationResult(String title, OperationResult result , IPageCache pageCache , IFormView formView){
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", "");
        parameters.setCustomParam("title", title);
        List<String> list = new ArrayList<>();
        int len = errorInfos.size();
        // At most five messages are passed directly; hasMore tells the form there are others.
        for(int i = 0 ;i < 5&&i<len;i++){
            list.add(errorInfos.get(i).getMessage());
        }
        HashMap<Object, Object> pkNumbers =new  HashMap<>();
        // Bill numbers are used when the result carries them; otherwise getNumberById supplies a
        // fallback.
        if(result.getSuccessPkIds()!=null&&!result.getSuccessPkIds().isEmpty()) {
            if (result.getBillNos().isEmpty()) {
                pkNumbers = getNumberById(result.getSuccessPkIds());
            } else {
                pkNumbers.putAll(result.getBillNos());
            }
        }
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // Complex properties are included so nested operate info survives serialization into the
        // cache.
        String serialResult = DataEntitySerializer.serializerToString(result, option);
        pageCache.put("operationresult", serialResult);
        parameters.setCustomParam("pkNumbers", pkNumbers);
        parameters.setCustomParam("hasMore", errorInfos.size()>5);//标识是否有超过5条的结果信息
        parameters.setCustomParam("errorMsg", list);
        formView.showForm(parameters);
    }

    /**
     * Fallback mapping in which each id stands as its own number; implementers may override it to
     * look up real numbers.
     */
    default HashMap<Object,Object> getNumberById(List<Object> pkIds){
        HashMap<Object,Object> map = new HashMap<>();
        for (Object key: pkIds) {
            map.put(key,key);
        }
        return map;
    }

}
