// Stand-in for the chart library's Legend (colour swatch plus data-set label); written from the
// app's callers.
package com.github.mikephil.charting.components;

/**
 * Only the on/off switch here; the library's Legend also sets position, form and custom entries.
 */
public class Legend extends ComponentBase {
}
