/*
 * Each constant names a pool and fixes its size; EPML_CHECK_BC has four.
 */
package kd.epm.epdm.common.thread;

/**
 * Thread pools of the check service.
 */
public enum EpmlThreadPoolDefEnum {
    EPML_CHECK_BC(4);

    private final int size;

    EpmlThreadPoolDefEnum(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
