// Host stand-in: JSON (de)serialization helpers of the login module (the same as the data entity ones).
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
