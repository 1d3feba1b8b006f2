// Stand-in server (stubs/, see README): the answer to a dialog a player was shown (Player.showDialog).
package standin.server;

import java.util.Map;

public class DialogResponse {
    private final boolean confirmed;
    private final Map<String, Object> values;

    public DialogResponse(boolean confirmed, Map<String, Object> values) {
        this.confirmed = confirmed;
        this.values = values;
    }

    public boolean isConfirmed() { return confirmed; }

    /** A text input's String or a boolean input's Boolean; null for an unknown id. */
    public Object getInputValue(String id) { return values.get(id); }
}
