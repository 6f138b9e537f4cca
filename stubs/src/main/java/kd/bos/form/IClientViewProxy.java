// Host stand-in: the client proxy of a view.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    Object getViewState(String key);
}
