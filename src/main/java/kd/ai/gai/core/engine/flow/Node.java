/*
 * Base flow node holding what every node kind shares: identity, display text, the type code that
 * also selects the node subclass, canvas position and the ids of incoming and outgoing transfers.
 * getNodeType turns the stored string code into an enum value and is kept out of JSON, so type
 * stays the only stored form.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 流程节点。节点和连接线共用一个 id 空间，id 由流程设计器前端分配。
 */
public class Node {

    private int id;
    private String name;
    private String desc;
    // 节点类型编码（ProcessNodeType.getValue() 的字符串），也是 JSON 中区分节点子类的依据
    private String type;
    /**
     * Named postion in code, while the annotated accessors read and write it under the JSON key
     * position.
     */
    private Position postion;
    // 进入、离开本节点的连接线 id
    private List<Integer> transferInList = new ArrayList<>();
    private List<Integer> transferOutList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 由 type 得到节点类型，未设置或无法识别时返回 null
     */
    @JSONField(serialize = false, deserialize = false)
    public ProcessNodeType getNodeType() {
        // A missing code gives null. Whitespace is trimmed before parsing, so " 3 " reads as 3. A
        // non-numeric code returns null, and a numeric one is handed to ProcessNodeType.valueOf
        // and its result returned as is.
        if (type == null) {
            return null;
        }
        try {
            return ProcessNodeType.valueOf(Integer.parseInt(type.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // 前端 JSON 的键为 position
    @JSONField(name = "position")
    public Position getPostion() {
        return postion;
    }

    @JSONField(name = "position")
    public void setPostion(Position postion) {
        this.postion = postion;
    }

    public List<Integer> getTransferInList() {
        return transferInList;
    }

    public void setTransferInList(List<Integer> transferInList) {
        // A null list from JSON is replaced by an empty one, so readers can iterate the transfers
        // without a null check; the out list setter does the same.
        this.transferInList = transferInList == null ? new ArrayList<>() : transferInList;
    }

    public List<Integer> getTransferOutList() {
        return transferOutList;
    }

    public void setTransferOutList(List<Integer> transferOutList) {
        this.transferOutList = transferOutList == null ? new ArrayList<>() : transferOutList;
    }
}
