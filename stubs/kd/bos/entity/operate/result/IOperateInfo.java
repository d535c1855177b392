package kd.bos.entity.operate.result;

/**
 * Stand-in for the host platform: a message an operation gives about one entity.
 */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
