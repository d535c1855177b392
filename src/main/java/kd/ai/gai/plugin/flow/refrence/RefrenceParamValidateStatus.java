/*
 * Outcomes of checking one input reference; ordinals match the numbering documented on the
 * result's status field.
 */
package kd.ai.gai.plugin.flow.refrence;

public enum  RefrenceParamValidateStatus {
    PASS,
    NODE_NOTEXISTS,
    NODE_NOTPARENT,
    PARAM_NOTEXISTS
}
