/*
 * Supplies data and dynamic columns for a check detail report. query hands the report parameters
 * to CheckReportQueryServiceHelper. getColumns acts only when the custom param "isVerifyQuery" is
 * present. It reads the CheckReportQueryParam stored under "queryParam" and looks up the main and
 * detail form entity types through the scene route. It builds nested column groups and typed field
 * columns from the column description, then appends hidden id columns.
 */
package kd.epm.epdm.formplugin.check.record;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.formplugin.check.model.CheckReportQueryParam;
import kd.epm.epdm.formplugin.check.servicehelper.CheckReportQueryServiceHelper;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;
import kd.sdk.epm.epml.check.reportform.colmn.DateTimeColumn;
import kd.sdk.epm.epml.check.reportform.colmn.DecimalColumn;
import kd.sdk.epm.epml.check.reportform.colmn.GroupColumn;

public class CheckDetailReportQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Filled lazily by getCheckReportQueryParam from the custom param "queryParam" and reused
     * afterwards.
     */
    private CheckReportQueryParam checkReportQueryParam;

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return CheckReportQueryServiceHelper.queryDataSet(reportQueryParam);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (!getQueryParam().getCustomParam().containsKey("isVerifyQuery")){
            // Without the flag, the columns passed in are returned unchanged.
            return columns;
        }
        CheckCreateColumnParam createColumnParam=getCheckReportQueryParam().getCreateColumnParam();
        ReportType reportType=getCheckReportQueryParam().getReportType();

        // The first element of the scenario pair is cast to Long and used as the scene id.
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute((Long) getCheckReportQueryParam().getScenarioPair().p1);

        IFormRouteBean mainFormRouteBean= CheckDBUtil.searchFormRouteBean(sceneRouteBean,reportType.getMianModelTypeEnum());
        IDataEntityType mainEntityType= EntityMetadataCache.getDataEntityType(mainFormRouteBean.getFormNum());

        IFormRouteBean detailFormRouteBean= CheckDBUtil.searchFormRouteBean(sceneRouteBean,reportType.getDetailModelTypeEnum());
        // When the route is EMPTYROUTE (compared by identity), detailEntityType stays null. Detail
        // field columns and the detail id column are then left out.
        IDataEntityType detailEntityType = detailFormRouteBean == MainModelRouteBean.EMPTYROUTE ? null : EntityMetadataCache.getDataEntityType(detailFormRouteBean.getFormNum());


        if(createColumnParam!=null){
            // create group columns
            IDataEntityProperty property;

            // Every group is created in this first pass so that the second pass can link a child
            // to its parent whatever order the groups come in.
            Map<String, ReportColumnGroup> columnsMap = new HashMap<>(16);
            for (GroupColumn column : createColumnParam.getGroupColumns().values()) {
                ReportColumnGroup  groupColumn = new ReportColumnGroup();
                groupColumn.setFieldKey(column.getFieldKey());
                groupColumn.setCaption(new LocaleString(column.getCaption().getLocaleValue()));
                columnsMap.put(groupColumn.getFieldKey(), groupColumn);
            }
            Map<String, String> groupParentMap = new HashMap<>(16);
            for (GroupColumn column : createColumnParam.getGroupColumns().values()) {
                ReportColumnGroup self = columnsMap.get(column.getFieldKey());
                ReportColumnGroup parentGroup =columnsMap.get(column.getGroupKey());
                if (parentGroup != null) {
                    // The contains check keeps a group from being added twice under the same
                    // parent.
                    if (!parentGroup.getChildren().contains(self)) {
                        parentGroup.getChildren().add(self);
                    }
                    // Only groups whose parent exists get an entry, so a group with a missing or
                    // unknown parent key is treated as a root.
                    groupParentMap.put(column.getFieldKey(), column.getGroupKey());
                }
            }
            // create field columns
            for (Column column : createColumnParam.getColumns().values()) {
                IDataEntityType dataEntityType = column.isDetail() ? detailEntityType : mainEntityType;
                // A column whose entity type is null, such as a detail column with no detail form,
                // is skipped.
                if(dataEntityType!=null){
                    // The property is null when the field key is not on the entity.
                    // createReportColumn then falls back to a text column unless the column is a
                    // decimal or date-time column.
                    property =  (IDataEntityProperty) dataEntityType.getProperties().get(column.getFieldKey());
                    ReportColumn reportColumn = createReportColumn(property, column);
                    ReportColumnGroup groupColumn;
                    // A grouped column goes into its group, and the group's root is added to the
                    // top level only once. For example, with g2 under g1, a column in g2 is added
                    // to g2 and g1 is appended once.
                    if ((groupColumn = columnsMap.get(column.getGroupKey())) != null) {
                        groupColumn.getChildren().add(reportColumn);
                        ReportColumnGroup rootGroup = findRootGroup(column.getGroupKey(), columnsMap, groupParentMap);
                        if (!columns.contains(rootGroup)) {
                            columns.add(rootGroup);
                        }
                    } else {
                        columns.add(reportColumn);
                    }
                }

            }


        }

        //显示id列
        if(mainEntityType!=null){
            // Hidden id columns are appended after all other columns, one for each entity type
            // that was resolved.
            columns.add(createReportColumn((IDataEntityProperty)mainEntityType.getProperties().get("id"),Column.newMainColumn("id",new LocaleString("id")).setVisible(false)));
        }
        if(detailEntityType!=null){
            columns.add(createReportColumn((IDataEntityProperty)detailEntityType.getProperties().get("id"),Column.newEntryColumn("id",new LocaleString("id")).setVisible(false)));
        }
        return columns;
    }

    private ReportColumnGroup findRootGroup(String groupKey, Map<String, ReportColumnGroup> columnsMap, Map<String, String> groupParentMap) {
        String currentKey = groupKey;
        // 逐级向上追溯直到找到根分组
        while (groupParentMap.containsKey(currentKey)) {
            currentKey = groupParentMap.get(currentKey);
        }
        return columnsMap.get(currentKey);
    }


    public static ReportColumn createReportColumn(IDataEntityProperty columnProperty, Column column) {
        ReportColumn reportColumn = null;
        String caption = column.getCaption().getLocaleValue();
        String fieldKey = column.getFieldKey();
        boolean isDetail = column.isDetail();
        // An explicit decimal or date-time column type takes precedence over the property's own
        // type. Decimal columns are created with a width of 20.
        if(column instanceof DecimalColumn){
            reportColumn = ReportColumnFactory.createDecimalColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail), 20);
            reportColumn.setScale(((DecimalColumn) column).getScale());
            reportColumn.setZeroShow(((DecimalColumn) column).isZeroShow());
            reportColumn.setNoDisplayScaleZero(((DecimalColumn) column).isNoDisplayScaleZero());
        } else if(column instanceof DateTimeColumn){
            reportColumn = ReportColumnFactory.createDateTimeColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail), ((DateTimeColumn) column).getDateRegix());
        }else if(columnProperty == null){
            reportColumn = ReportColumnFactory.createTextColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail));
        }else{
            Class<?> propertyType = columnProperty.getPropertyType();
            if (propertyType.equals(BigDecimal.class)){
                reportColumn = ReportColumnFactory.createDecimalColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail), 20);
                // Decimal columns derived from the property get a scale of 20, show zero values
                // and hide trailing scale zeros.
                reportColumn.setScale(20);
                reportColumn.setZeroShow(true);
                reportColumn.setNoDisplayScaleZero(true);
            }else if(propertyType.equals(Integer.class)){
                reportColumn = ReportColumnFactory.createIntegerColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail));
            } else if(propertyType.equals(DynamicObject.class)){
                // Base-data fields on the detail entity are shown as plain text. On the main
                // entity the property is cast to BasedataProp to get the base entity id and the
                // display property.
                if(isDetail){
                    reportColumn = ReportColumnFactory.createTextColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, true));
                }else {
                    reportColumn = ReportColumnFactory.createBaseDataColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, false), ((BasedataProp) columnProperty).getBaseEntityId(), ((BasedataProp) columnProperty).getDisplayProp());
                }
            }else if(propertyType.equals(Date.class)){
                reportColumn = ReportColumnFactory.createDateTimeColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail), "yyyy-MM-dd HH:mm:ss");
            }else if(columnProperty instanceof ComboProp){
                reportColumn = ReportColumnFactory.createComboColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail), 2, ((ComboProp) columnProperty).getComboItems());
            }
            else{
                reportColumn = ReportColumnFactory.createTextColumn(new LocaleString(caption), Column.buildPropertyKey(fieldKey, isDetail));
            }
        }

        // Hyperlink and visibility are applied to every kind of column created above.
        reportColumn.setHyperlink(column.isHyperlink());
        reportColumn.setHide(!column.isVisible());
        return reportColumn;
    }

    protected CheckReportQueryParam getCheckReportQueryParam(){
        // The cast value is read once and kept for later calls.
        if(checkReportQueryParam==null){
            checkReportQueryParam = (CheckReportQueryParam)getQueryParam().getCustomParam().get("queryParam");
        }
        return checkReportQueryParam;
    }
}
