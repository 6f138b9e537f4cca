/*
 * Synchronizes table structures for a model of one application through DataModelSyncStructHelper.
 * init fills the app combo, presets the app from the opener's nodeId and adjusts defaults for EMR
 * and BGMD. The F7 handlers enforce the order app, then model, then business model, cancelling a
 * picker whose prerequisite is empty. getEntityType swaps in a cloned entity type on which the
 * bizmodel_basedata field is set up. When the btnok operation finishes, syncStruct gathers the
 * fields and either shows the returned error or returns the nodeId to the parent and closes.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelSyncStructHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/**
 * 同步表结构
 * 
 */
public class DataModelSyncStructPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

	private static final String btnok = "btnok";

	private static final String key_app = "srcapp";
	private static final String key_model = "srcmodel";
	private static final String key_bizmodel_basedata = "bizmodel_basedata";
	private static final String key_dsmulti = "dsmulti";

	/**
	 * Value '1' selects self mode, in which syncStruct passes no data source.
	 */
	private static final String key_self = "self";


	private static final String key_modelnum = "modelnum";
	private static final String key_bizmodelnum = "bizmodelnum";

	/**
	 * Key of the custom parameter carrying the opener's node id, read in init and echoed back to
	 * the parent after a successful sync.
	 */
	protected static String NODE_ID = "nodeId";
	
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// One listener serves all three pickers; beforeF7Select routes by property name, and any
		// other property gets no handling.
		EpbsControlUtils.addF7SelectListener(this.getView(), this, new String[] {key_model, key_bizmodel_basedata, key_dsmulti});
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Works on a clone so the setup for bizmodel_basedata lands on the copy handed back
			// through setNewEntityType, not on the original type object.
			MainEntityType entityType = (MainEntityType)e.getOriginalEntityType().clone();
			DIMemberMapHelper.get().setBizmodelBasedata(entityType, key_bizmodel_basedata);

			e.setNewEntityType(entityType);
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		init();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		final String pkey = event.getProperty().getName();
		switch (pkey) {
			case key_model:
				beforeF7SelectModel(event);
				break;
			case key_bizmodel_basedata:
				beforeF7SelectBizmodel(event);
				break;
			case key_dsmulti:
				beforeF7SelectDsmulti(event);
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		if (btnok.equals(operateKey)) {
			syncStruct();
			return;
		}
	}

	protected void init() {
		// Only these four applications are offered in the app combo.
		List<AppTypeEnum> visibleApps = Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.BGMD, AppTypeEnum.RPT);
		List<ComboItem> items = EPDMETLTaskHelper.initAppComboItem(visibleApps);
		ComboEdit edit = this.getControl(key_app);
		edit.setComboItems(items);

		String nodeId = (String) getView().getFormShowParameter().getCustomParam(NODE_ID);
		// The app is derived from the nodeId the opener passes, so the dialog opens on the app of
		// the selected node.
		getModel().setValue(key_app, DataModelSyncStructHelper.getAppNum(nodeId));

		String app = D.s(getModel().getValue(key_app));
		if (AppTypeEnum.EMR.getAppNum().equals(app)) {
			// For EMR the self flag starts at '2'; syncStruct treats only '1' as self, so EMR
			// defaults to using the chosen data source.
			getModel().setValue(key_self, "2");
		}

		if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
			//业务模型编码字段标题语言描述改为'数据集编码'
			TextEdit bizModelLabel = (TextEdit)this.getView().getControl(key_bizmodelnum);
			LocaleString localeDesc = new LocaleString(ResManager.loadKDString("数据集编码", "DataModelSyncStructPlugin_3", "epm-epml-formplugin", new Object[0]));
			bizModelLabel.setCaption(localeDesc);
		}


	}

	protected void beforeF7SelectModel(BeforeF7SelectEvent event) {

		String app = (String) getModel().getValue(key_app);
		if (StringUtils.isEmpty(app)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择应用。", "DataModelSyncStructPlugin_1",	"epm-epml-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		ModelF7ParamContext ctx = new ModelF7ParamContext();
		ctx.setSrcAppNum(app);
		// The model picker is limited to the app types in which models of the chosen app are
		// effective, and the same context is serialized into f7params so the picker form receives
		// those settings.
		List<String> appTypes = Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType()))
				.collect(Collectors.toList());
		ctx.setQueryAppTypes(appTypes);

		event.addCustomQFilter(ctx.genQFilter());

		event.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));

	}


	protected void beforeF7SelectBizmodel(BeforeF7SelectEvent event) {

		DynamicObject model = (DynamicObject) getModel().getValue(key_model);
		// Business models are filtered by the chosen model's id, so a model must be picked first;
		// otherwise the picker is cancelled with a tip.
		if (null == model) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DataModelSyncStructPlugin_2",	"epm-epml-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		event.addCustomQFilter(new QFilter("model", "=", (Long)model.getPkValue()));
	}

	protected void beforeF7SelectDsmulti(BeforeF7SelectEvent event) {
		//只筛选出epm引用的数据源
		event.getFormShowParameter().setCustomParam("source_app","epm");
	}

	protected void syncStruct() {

		// Self mode ignores the dsmulti field and passes null; the business model is read only for
		// BGMD, and other apps pass null.
		boolean isself = "1".equalsIgnoreCase(D.s(getModel().getValue(key_self)));
		DynamicObject dsmulti = isself ? null : (DynamicObject) getModel().getValue(key_dsmulti);

		String app = (String) getModel().getValue(key_app);
		DynamicObject model = (DynamicObject) getModel().getValue(key_model);
		DynamicObject bizmodel = AppTypeEnum.BGMD.getAppNum().equals(app) ? (DynamicObject) getModel().getValue(key_bizmodel_basedata) : null;
		String modelNum = D.s(getModel().getValue(key_modelnum));
		String bizmodelNum = D.s(getModel().getValue(key_bizmodelnum));

		// An empty result means success, so the nodeId goes back to the parent and the dialog
		// closes; a present value is shown as an error and the dialog stays open for correction.
		Optional<String> result = DataModelSyncStructHelper.syncStruct(app, model, bizmodel, dsmulti, modelNum, bizmodelNum);

		if (result.isPresent()) {
			getView().showErrorNotification(result.get());
		}else {
			getView().returnDataToParent(getView().getFormShowParameter().getCustomParam(NODE_ID));
			getView().close();
		}
	}
	
}
