package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: a bill's status: A saved, B submitted, C audited.
 */
public enum BillStatus {
    A, B, C
}
