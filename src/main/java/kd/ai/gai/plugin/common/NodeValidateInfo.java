/*
 * Validation result for one flow node, holding its id, status and message, which can be converted
 * to JSON for the front end. ValidateStatus supplies the strings pass, error and warning.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSONObject;

public class NodeValidateInfo {
	public int nodeId;
	
	public String status;

	public String validMessage;

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getValidMessage() {
		return validMessage;
	}

	public void setValidMessage(String validMessage) {
		this.validMessage = validMessage;
	}

    public JSONObject toJSONObject() {
        // Serializes through fastjson and parses the result back into a JSONObject holding nodeId,
        // status and validMessage.
        return JSONObject.parseObject(JSONObject.toJSONString(this));
    }
    
    public enum ValidateStatus {
    	PASS("pass"),ERROR("error"),WARNING("warning");
        private String value;

        ValidateStatus(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }
    
    /**
     * Returns a new object with the same three fields; the strings are immutable, so the copy and
     * the original share nothing mutable.
     */
    public NodeValidateInfo copy() {
    	NodeValidateInfo copyValidateInfo = new NodeValidateInfo();
    	copyValidateInfo.setNodeId(nodeId);
    	copyValidateInfo.setStatus(status);
    	copyValidateInfo.setValidMessage(validMessage);
    	return copyValidateInfo;
    }

}
