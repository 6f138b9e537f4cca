// Host stand-in: the kind of a message.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
