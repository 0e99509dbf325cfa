package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.ActionSetV3;

import java.util.Vector;

/**
 * The saved suites of this run, in the order they were made.
 */
public final class ActionSetManager {
    private static ActionSetManager instance;

    private final Vector<ActionSetV3> actionSets = new Vector<ActionSetV3>();

    public static synchronized ActionSetManager getInstance() {
        if (instance == null) {
            instance = new ActionSetManager();
        }
        return instance;
    }

    public int getCount() {
        return actionSets.size();
    }

    public void add(ActionSetV3 actionSet) {
        actionSets.add(actionSet);
    }

    public ActionSetV3 getActionSet(int index) {
        return actionSets.elementAt(index);
    }
}
