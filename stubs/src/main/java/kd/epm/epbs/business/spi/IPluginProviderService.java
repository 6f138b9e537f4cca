// Stand-in for the maker's shared library: a page that answers messages from the pages it opened.
package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IPluginProviderService {

    EpbsOperationResult receiveMessage(IContext context);
}
