/*
 * String constants for process-set node handling: event names, cache keys and parameter names used
 * when node data moves between views. Values are matched as exact strings, so their spelling and
 * capitalisation must be kept. The private constructor keeps the class from being instantiated
 * from outside.
 */
package kd.ai.gai.plugin.common;

public class Constant_ProcessSet{
     public static final String CURRENT_NODE_VIEW					=  "current_node_view";
     public static final String EVENT_CUSTOMCONTROL_SETDATA			=  "nodeevent_customcontrol_setdata";
     public static final String EVENT_SAVENODEDATA					=  "nodeevent_savenodedata";
     public static final String EVENT_SAVENODEDATA_CALLBACK			=  "nodeevent_savenodedata_callback";
     public static final String CACHEKEY_CURRENT_NODE_INFO			=  "CurrentNodeInfo";
     /**
      * This holds the same string as CACHEKEY_CURRENT_NODE_INFO, so both names address one cache
      * entry.
      */
     public static final String CACHEKEY_CUSTOM_OPERATION_LIST_TODELETE=  "CurrentNodeInfo";

     public static final String PARAMNAME_PAGEID					= "pageId";
     public static final String PARAMNAME_NODEID					= "nodeId";
     public static final String PARAMNAME_NODETYPE					= "nodeType";
     public static final String PARAMNAME_NODENAME					= "nodeName";
     public static final String PARAMNAME_PROCESSNODES				= "processNodes";
     public static final String PARAMNAME_TRANSFERID				= "transferId";
     public static final String PARAMNAME_CONDITION					= "condition";
     public static final String PARAMNAME_FLOWSTR					= "flowStr";
     
     /**
      * These values are mixed case, unlike the lower-case parameter names above, and lookups must
      * use them exactly as written.
      */
     public static final String PARAMNAME_CUSTOM_OPERATION_LIST_TODELETE				= "CustomOperationListToDelete";
     public static final String PARAMNAME_CUSTOM_OPERATION_DATA_TOSAVE				= "CustomOperationDataToSave";
     public static final String PARAMNAME_FLOWDESIGNERSAVE							= "flowdesignersave";

     
     private Constant_ProcessSet() {
		
	}
}
