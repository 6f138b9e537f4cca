// Stand-in for the maker's shared library: the thread pools of the library.
package kd.epm.epbs.common.thread.define;

public enum EpbsThreadPoolDefEnum {
    EPBS_COMMON(4);

    private final int size;

    EpbsThreadPoolDefEnum(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
