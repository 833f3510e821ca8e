/* Stand-in for the host platform: the validation outcome of an operation. */
package kd.bos.entity.operate.result;

public class ValidateResultCollection {

    private final boolean success;

    public ValidateResultCollection(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
