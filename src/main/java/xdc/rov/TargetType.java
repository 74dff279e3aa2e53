package xdc.rov;

/**
 * Properties of a target.
 */
public class TargetType {
    /** The byte order of a target */
    public enum Endianess { LITTLE, BIG }
}
