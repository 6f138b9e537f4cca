// Stand-in for the maker's shared library: opening forms and lists from a plug-in.
package kd.epm.epbs.common.form;

import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public final class FormOpener {

    public static final String DefWidth = "960px";
    public static final String DefHeight = "600px";

    private FormOpener() {
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String callbackId) {
        showForm(plugin, formId, caption, params, callbackId, ShowType.Modal);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String callbackId, ShowType showType) {
        showForm(plugin, formId, caption, params, callbackId, showType, null);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String callbackId, ShowType showType, String pageId) {
        plugin.getView().showForm(buildShowForm(plugin, formId, caption, params, callbackId, true, showType, pageId));
    }

    /** Builds the show parameter of a form: custom params, callback (when named), show type and page id. */
    public static FormShowParameter buildShowForm(AbstractFormPlugin plugin, String formId, String caption,
            Map<String, Object> params, String callbackId, boolean showTitle, ShowType showType, String pageId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (caption != null && !caption.isEmpty()) {
            p.setCaption(caption);
        }
        if (params != null) {
            params.forEach(p::setCustomParam);
        }
        if (callbackId != null && !callbackId.isEmpty()) {
            p.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        }
        p.setShowTitle(showTitle);
        p.getOpenStyle().setShowType(showType == null ? ShowType.Modal : showType);
        if (pageId != null) {
            p.setPageId(pageId);
        }
        return p;
    }

    /** Opens the list of a bill in a dialog of the given size. */
    public static void openBaseList(AbstractFormPlugin plugin, String billFormId, String caption, String width,
            String height, String callbackId, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        if (caption != null) {
            p.setCaption(caption);
        }
        if (params != null) {
            params.forEach(p::setCustomParam);
        }
        if (callbackId != null) {
            p.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        }
        p.getOpenStyle().setShowType(ShowType.Modal);
        buildInlineStyleCss(p, width, height);
        plugin.getView().showForm(p);
    }

    public static void buildInlineStyleCss(FormShowParameter p, String width, String height) {
        StyleCss css = new StyleCss();
        css.setWidth(px(width));
        css.setHeight(px(height));
        p.getOpenStyle().setInlineStyleCss(css);
    }

    private static String px(String size) {
        return size != null && size.matches("\\d+") ? size + "px" : size;
    }

    /** The resource selector returns nothing the caller must keep: the callback needs no extra step here. */
    public static void closedResourceSelector(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
    }
}
