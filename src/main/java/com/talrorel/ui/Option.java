package com.talrorel.ui;

/**
 * A status option of a window, shown with one text when selected and another when not.
 */

public interface Option {

    /**
     * Selects or deselects without giving a text for the selected state.
     */
    void setSelected(boolean selected);

    /**
     * Select or deselect, showing the text when selected.
     */

    void setSelected(boolean selected, String text);

    boolean isSelected();

    void setText(String text);
}
