// Host stand-in: the listener before list columns are created.
package kd.bos.list.events;

public interface CreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
