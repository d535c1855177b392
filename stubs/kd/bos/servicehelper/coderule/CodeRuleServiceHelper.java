package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: code rules. Every entity has one: its id in capitals and a running number of
 * six digits.
 */
public class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject object, String orgId) {
        return new CodeRuleInfo(entity);
    }

    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject object) {
        int next = SEQUENCES.merge(codeRule.getEntity(), 1, Integer::sum);
        return String.format("%s%06d", codeRule.getEntity().toUpperCase(), next);
    }

    /** The next number of the entity's rule, taken. */
    public static String getNumber(String entity, DynamicObject object, String orgId) {
        return getNumber(getCodeRule(entity, object, orgId), object);
    }

    /** The number the entity's rule gives next, without taking it. */
    public static synchronized String readNumber(String entity, DynamicObject object, String orgId) {
        return String.format("%s%06d", entity.toUpperCase(), SEQUENCES.getOrDefault(entity, 0) + 1);
    }
}
