/*
 * Lazily created single store of named toolbar properties, shared by every ToolBar.
 */
package com.galtero.ui.toolbar;

import java.util.HashMap;
import java.util.Map;

public class ToolBarState {

    private static ToolBarState instance;
    private Map<String, Object> properties = new HashMap<String, Object>(); 

    private ToolBarState() {
    }

    public static ToolBarState getInstance() {
        if (instance == null)
            instance = new ToolBarState();
        return instance;
    }

    public Object get(String propertyName) {
        return properties.get(propertyName);
    }

    public void set(String propertyName, Object propertyValue) {
        // A later set with the same name replaces the earlier value. A get of an unset name
        // returns null.
        if (properties.containsKey(propertyName))
            properties.remove(propertyName);
        properties.put(propertyName, propertyValue);
    }
 
}
