package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: base data's control by organisation. No org control is set up here (every org
 * sees all base data, as PermissionServiceHelper has no data rule), so a new base data has no assignment to record.
 */
public class BaseDataServiceHelper {
    /** Records a new base data's assignment to the org: nothing to record here, see the class comment. */
    public static void baseDataAddnewHandler(DynamicObject baseData, long orgId) {
    }
}
