// Stand-in for the maker's shared library: a message sent to a plug-in provider.
package kd.epm.epbs.common.bean;

public interface IContext {

    String getOpKey();

    Object getData();
}
