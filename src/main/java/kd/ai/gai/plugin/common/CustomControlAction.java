/*
 * Message sent to a custom front-end control: an action key, an optional value and its creation
 * time in milliseconds. It is turned into JSON through fastjson.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class CustomControlAction {
	 public static final String ACTION_NODE_MODIFYNAME = "modifyName";
	 public static final String ACTION_NODE_VALIDATE = "nodeValidate";
	 public static final String ACTION_FLOW_SAVEFLOW = "saveFlow";
     public static final String ACTION_FLOW_INITFLOW = "init";
     public static final String ACTION_FLOW_LOCKFLOW = "lockFlow";
     public String key;
     public Object value;
     public long timeStamp;
     public void setValue(Object value) {
    	 this.value = value;
     }
     public Object getValue() {
    	 return this.value;
     }
     public CustomControlAction(String actionKey) {
    	 this.key = actionKey;
    	 // Records the creation time in milliseconds since the epoch.
    	 this.timeStamp =new Date().getTime();
     }
     
     public JSONObject toJSONObject() {
    	 // Serializes to a JSON string and parses it back, so the public fields and getters become
    	 // a JSONObject.
    	 return JSONObject.parseObject(JSONObject.toJSONString(this));
     }
     


}
