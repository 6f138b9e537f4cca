/*
 * Holds the ids of a data model's EPM model and business model and the app they belong to; the
 * values are set once in the constructor and only read afterwards.
 */
package kd.epm.epdm.business.di.membermap.model;

/**
 * The multi-dimensional extension of a data model: its EPM model, business model and app.
 */
public class MDModel {
    private Long modelId;
    private Long busModelId;
    private String app;

    public MDModel(Long modelId, Long busModelId, String app) {
        this.modelId = modelId;
        this.busModelId = busModelId;
        this.app = app;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public String getApp() {
        return app;
    }
}
