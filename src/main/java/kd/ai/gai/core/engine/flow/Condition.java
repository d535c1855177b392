/*
 * Describes the condition on a flow connection as a name, a description and a list of rows. Each
 * row compares an upstream node's variable with either literal text or another upstream variable.
 * Operators map one-to-one onto the platform's filter compare types, so conversion works in both
 * directions.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareTypeEnum;

/**
 * 连接线的条件，由多行条件组成
 */
public class Condition {

    private String name;
    private String desc;
    /**
     * Starts as an empty list; the setter stores null as given, unlike the list setters in Flow.
     */
    private List<Row> conditionRows = new ArrayList<>();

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

    public List<Row> getConditionRows() {
        return conditionRows;
    }

    public void setConditionRows(List<Row> conditionRows) {
        this.conditionRows = conditionRows;
    }

    /**
     * 一行条件：左值为上游节点的参数；右值按 valueType 为文本 text 或上游节点的参数。
     * 为空、不为空的比较没有右值。
     */
    public static class Row {

        /**
         * Node ids are primitive ints, so an unset side reads 0.
         */
        private int leftNodeId;
        private String leftVarName;
        private Operator operator;
        /**
         * Selects the right-hand value: TEXT reads text, and PARAM reads rightNodeId and
         * rightVarName.
         */
        private ValueType valueType;
        /**
         * Literal right-hand value used with TEXT; not needed for ISNULL or ISNOTNULL.
         */
        private String text;
        private int rightNodeId;
        private String rightVarName;

        public int getLeftNodeId() {
            return leftNodeId;
        }

        public void setLeftNodeId(int leftNodeId) {
            this.leftNodeId = leftNodeId;
        }

        public String getLeftVarName() {
            return leftVarName;
        }

        public void setLeftVarName(String leftVarName) {
            this.leftVarName = leftVarName;
        }

        public Operator getOperator() {
            return operator;
        }

        public void setOperator(Operator operator) {
            this.operator = operator;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getRightNodeId() {
            return rightNodeId;
        }

        public void setRightNodeId(int rightNodeId) {
            this.rightNodeId = rightNodeId;
        }

        public String getRightVarName() {
            return rightVarName;
        }

        public void setRightVarName(String rightVarName) {
            this.rightVarName = rightVarName;
        }
    }

    /**
     * 比较运算符，与平台过滤条件的比较类型一一对应
     */
    public enum Operator {
        EQUAL(CompareTypeEnum.EQUAL),
        NOTEQUAL(CompareTypeEnum.NOTEQUAL),
        GREATER(CompareTypeEnum.GREATER),
        GREATEROREQUAL(CompareTypeEnum.GREATEROREQUAL),
        LESS(CompareTypeEnum.LESS),
        LESSOREQUAL(CompareTypeEnum.LESSOREQUAL),
        ISNULL(CompareTypeEnum.ISNULL),
        ISNOTNULL(CompareTypeEnum.ISNOTNULL);

        /**
         * The platform compare type this operator stands for; each constant has a different one,
         * which keeps the reverse lookup unambiguous.
         */
        private final CompareTypeEnum compareType;

        Operator(CompareTypeEnum compareType) {
            this.compareType = compareType;
        }

        public CompareTypeEnum toCompareTypeEnum() {
            return compareType;
        }

        /**
         * 不支持的比较类型抛出 IllegalArgumentException
         */
        public static Operator fromCompareTypeEnum(CompareTypeEnum compareType) {
            // Linear scan over the eight constants; for example, CompareTypeEnum.LESS returns
            // LESS. A null argument matches none, since equals(null) is false, so it also ends in
            // IllegalArgumentException.
            for (Operator operator : values()) {
                if (operator.compareType.equals(compareType)) {
                    return operator;
                }
            }
            throw new IllegalArgumentException("Unsupported compare type: " + compareType);
        }
    }

    /**
     * 右值类型：文本或上游节点的参数。枚举名即配置页面下拉项的值。
     */
    public enum ValueType {
        /**
         * Stored and matched by name, so renaming a constant changes the value the page's
         * drop-down must send.
         */
        TEXT,
        PARAM
    }
}
