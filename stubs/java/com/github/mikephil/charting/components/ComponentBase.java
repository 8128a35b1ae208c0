// Stand-in for the chart library's ComponentBase (on/off switch shared by axes and legend);
// written from the app's callers.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    /** Turns the component on or off; an off component is not drawn. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
