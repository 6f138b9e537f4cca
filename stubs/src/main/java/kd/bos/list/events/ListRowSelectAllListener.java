// Host stand-in: the select-all listener.
package kd.bos.list.events;

public interface ListRowSelectAllListener {
    void listRowSelectAll(ListRowSelectAllEvent e);
}
