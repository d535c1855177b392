/*
 * Canvas coordinates of a node as doubles, both 0 until set.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 节点在流程图画布上的坐标
 */
public class Position {

    private double x;
    private double y;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
