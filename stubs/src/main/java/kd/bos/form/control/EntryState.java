/* Stand-in for the host platform: the client state of an entry grid, such as the row an operation added ("row"). */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryState {

    private final Map<String, Object> state = new HashMap<>();

    public Map<String, Object> getState() {
        return state;
    }
}
