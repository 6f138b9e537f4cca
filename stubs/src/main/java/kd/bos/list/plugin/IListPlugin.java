// Host stand-in: the list plug-in contract.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin {
    void setFilter(SetFilterEvent e);

    void filterColumnSetFilter(SetFilterEvent e);

    void filterContainerInit(FilterContainerInitArgs args);

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);

    void beforePackageData(BeforePackageDataEvent e);

    void packageData(PackageDataEvent e);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void listRowClick(ListRowClickEvent e);
}
