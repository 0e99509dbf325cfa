package com.ixlevia.photostudio.data;

/**
 * One recorded editing operation: its type and the data the replay needs.
 */
public class ActionOperation {
    private final int type;
    private Object data;

    public ActionOperation(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public void setParams(Object data) {
        this.data = data;
    }

    /**
     * The operation's name, as the history shows it.
     */
    public String getName() {
        return com.ixlevia.photostudio.utils.history.HistoryManager.getOperationName(type);
    }
}
