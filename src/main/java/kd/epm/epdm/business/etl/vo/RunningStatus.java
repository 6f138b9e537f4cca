/*
 * Immutable result of starting a run, holding a status code, a message and the id of the stream
 * the run produces.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * Outcome of starting an ETL run; code 200 means started.
 */
public class RunningStatus {
    private final int code;
    private final String message;
    /**
     * Set through the constructor only.
     */
    private final long streamId;

    public RunningStatus(int code, String message, long streamId) {
        this.code = code;
        this.message = message;
        this.streamId = streamId;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public long getStreamId() {
        return streamId;
    }
}
