/*
 * Gives a sheet handler the mapping's members and the client proxy it needs to draw the sheet.
 */
package kd.epm.epdm.formplugin.di.membermap;

import kd.bos.form.IClientViewProxy;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;

/** A member-mapping form served by a sheet handler. */
public interface IDIMemberMappingPlugin {

    MemAndComVO getMemAndComVO();

    IClientViewProxy getClientViewProxy();
}
