/*
 * Carries a flow node's configuration between views: the node id, the config page id, and two
 * DynamicObjects kept as Base64 strings through SerializationUtils. The setters serialize and the
 * deSerialize methods restore the objects. Only deSerializeData checks for an unset value and
 * returns null.
 */
package kd.ai.gai.plugin.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

public class NodeConfigData {
	 public int nodeId;
	 public String configViewPageId;
	 public String dataEntity;
	 public String data;
	 
	 public void setNodeId(int value) {nodeId = value;}
	 public int getNodeId() {return nodeId;}
	 public String getConfigViewPageId() { return configViewPageId; }
	 public void setConfigViewPageId(String value) { this.configViewPageId = value; }
	 public String getDataEntity() { return dataEntity; }
	 public void setDataEntity(String dataEntity) { this.dataEntity = dataEntity;}
	 public DynamicObject deSerializeDataEntity() {
			// Casts the result to DynamicObject, so the stored string must have been serialized
			// from one.
			return (DynamicObject)SerializationUtils.deSerializeFromBase64(this.getDataEntity());
	 }
	 public void setDataEntityToBase64(Object dataEntity) {
   	 	this.setDataEntity(SerializationUtils.serializeToBase64(dataEntity));
	 }
	 public void setData(String data) { this.data = data; }
	 public String getData() { return  this.data; }
	 
	 public void setDataByDynamicObject(DynamicObject dObjData)
   	 {  	
   	    setData(SerializationUtils.serializeToBase64(dObjData));
   	 }
   	 public DynamicObject deSerializeData() {
   		 // Unset data yields null rather than a deserialization attempt.
   		 if (this.getData()==null) {
   			return null;
   		 }
		 return (DynamicObject)SerializationUtils.deSerializeFromBase64(getData());
	 }
}
