/*
 * Form plugin for integrated-mode design that hands its events to the dispatch methods it gets
 * through IntegratedModeDispatcher, passing itself. initialize registers item clicks for
 * flexpanelap and toolbarap, and each click is routed by item key. Custom events are routed by
 * name with their arguments parsed as a JSON object, and closed and message-box confirm callbacks
 * are routed too. On new data the labelap control is hidden.
 */
package kd.epm.epdm.formplugin.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class IntegratedModeDesignPlugin extends AbstractFormPlugin implements AfterF7SelectListener,IntegratedModeDispatcher {

	
	private final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeDesignPlugin.class);
	

    @Override
    public void initialize() {
        super.initialize();
		this.addItemClickListeners("flexpanelap");
        this.addItemClickListeners("toolbarap");
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(false,"labelap");
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Routing is by item key alone, so keys from both registered containers share one
		// dispatch.
		dispatchClick(this, evt.getItemKey());
	}

	@Override
    public void customEvent(CustomEventArgs evt) {
        // The event arguments are parsed with fastjson as a JSON object, so arguments that are not
        // JSON text make parseObject throw before dispatch.
        dispatchCustomEvent(this, evt.getEventName(), JSONObject.parseObject(evt.getEventArgs()));
    }

	@Override
	public void afterF7Select(AfterF7SelectEvent event) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The superclass callback runs before dispatch.
		dispatchClosedCallBack(this, event);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {

		dispatchConfirmCallBack(this, e);
	}

	public boolean showExtColumns() {
		 return false;
	}

}
