// Stand-in for the maker's shared library: the design of an integrated model (its flow of table nodes).
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UiData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelId;
    private String domainId;
    private String bizModelId;
    private String name;
    private String number;
    private String tableName;
    private List<FlowNodeSerialize> flowNodes = new ArrayList<>();
    private List<FlowEdge> flowEdges = new ArrayList<>();

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<FlowNodeSerialize> getFlowNodes() {
        return flowNodes;
    }

    public void setFlowNodes(List<FlowNodeSerialize> flowNodes) {
        this.flowNodes = flowNodes;
    }

    public List<FlowEdge> getFlowEdges() {
        return flowEdges;
    }

    public void setFlowEdges(List<FlowEdge> flowEdges) {
        this.flowEdges = flowEdges;
    }
}
