/*
 * Runs before the enable transaction and drops tools that may not be enabled, cancelling the
 * operation when none remain. canEnableTool loads each tool and decides by type. Preset agent
 * tools pass. Third-party OpenAPI tools pass only when the apiList in their config_tag JSON has at
 * least one entry with enable 1 and every such entry has testStatus 1. Tools of other types, and
 * ids that load no record, pass. Each failure adds an error to the operation result.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiToolEnableOperationPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : e.getSelectedRows()) {
            if (this.canEnableTool(dataEntity)) {
                passDataEntitys.add(dataEntity);
            }
        }
        // The selection is rebuilt after the loop so the list being iterated is never changed
        // mid-loop.
        e.getSelectedRows().clear();

        if (passDataEntitys.isEmpty()) {
            // When every selected tool fails, the operation is cancelled instead of running on an
            // empty selection.
            e.cancel = true;
        } else {
            e.getSelectedRows().addAll(passDataEntitys);
        }
    }

    private boolean canEnableTool(ExtendedDataEntity dataEntity) {
        Object toolId = dataEntity.getDataEntity().getPkValue();
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        // When no record loads for the id, the check falls through to the final true, so missing
        // tools are not blocked here.
        if (tool != null) {
            String toolType = tool.getString("tool_type");
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                return Boolean.TRUE;
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                String configTag = tool.getString("config_tag");
                // A blank config_tag becomes "{}", which yields a JSON object with no apiList and
                // is rejected just below.
                JSONObject config = JSONObject.parseObject(StringUtils.defaultIfBlank(configTag, "{}"));
                // When parsing yields null, the tool falls through to the final true and passes.
                if (config != null) {
                    JSONArray apiList = config.getJSONArray("apiList");
                    Boolean canEnable = Boolean.TRUE;
                    // A missing or empty apiList means no interface was chosen at all, which
                    // counts as a failed test.
                    if (apiList == null || apiList.isEmpty()) {
                        this.addErrMessage(dataEntity, "API勾选的可用接口测试未通过，不能启用该工具。");
                        return Boolean.FALSE;
                    } else {
                        int enableCount = 0;
                        // The loop does not stop at the first failure, so every failing enabled
                        // operation gets its own error message.
                        for(int i = 0; i < apiList.size(); ++i) {
                            JSONObject operation = apiList.getJSONObject(i);
                            String operationId = operation.getString("operationId");
                            // getIntValue returns 0 for a missing key, so an entry without
                            // testStatus counts as untested, and one without enable counts as not
                            // enabled.
                            int status = operation.getIntValue("testStatus");
                            int enable = operation.getIntValue("enable");
                            if (enable == 1) {
                                ++enableCount;
                            }

                            // For example, the entries {enable 1, testStatus 1}, {enable 1,
                            // testStatus 0} and {enable 0} give one message for the second entry
                            // and an enableCount of 2, and the method returns false.
                            if (enable == 1 && status != 1) {
                                // API勾选的可用接口(%s)测试未通过，不能启用该工具。
                                this.addErrMessage(dataEntity, String.format("API勾选的可用接口(%s)测试未通过，不能启用该工具。", operationId));
                                canEnable = Boolean.FALSE;
                            }
                        }

                        // If every entry has enable 0, no per-entry error is raised, but
                        // enableCount stays 0, so this general error blocks enabling.
                        if (enableCount == 0) {
                            this.addErrMessage(dataEntity,"API勾选的可用接口测试未通过，不能启用该工具。");
                            canEnable = Boolean.FALSE;
                        }

                        return canEnable;
                    }
                }
            }
        }

        // This is reached for preset tools, other types, unloadable ids and a null parsed config.
        return Boolean.TRUE;
    }

    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        // As in the delete check, the error is attached to the tool record itself, so the row
        // index is 0.
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "BeforeExecuteOperationTransactionSample", "is test pass", errMsg, errorLevel);
        this.operationResult.addErrorInfo(errInfo);
    }
}
