package xdc.rov;

/**
 * The call stacks of a target, handed to the object-viewer server beside its
 * symbols and memory.
 */
public interface ICallStack {
}
