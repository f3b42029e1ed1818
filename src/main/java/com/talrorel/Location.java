package com.talrorel;

/**
 *
 * A Location is an immutable class containing information about a location in the
 * model, such as row and column
 * 
 *
 */
public final class Location {
    
    
    private int myRow;
    private int myColumn;
    private AbstractModel myModel;
    
    Location(AbstractModel model) {
        myModel = model;
    }
    
    Location(AbstractModel model, int row, int column) {
        this(model);
        myRow = row;
        myColumn = column;
    }
    
    /**
     * Reads cursor[0] as the row and cursor[1] as the column. The array must hold at least two
     * elements.
     */
    Location(AbstractModel model, int[] cursor) {
        this(model);
        myRow = cursor[0];
        myColumn = cursor[1];
    }
    
    
    
    /**
     * @return column value
     */
    public int getColumn() {
        return myColumn;
    }
    
    
    
    /**
     * @return row value
     */
    public int getRow() {
        return myRow;
    }
    
    
    
    /**
     * @return position on the screen, row * width + column
     */
    public int getPosition() {
        return myRow * myModel.getWidth() + myColumn;
    }
    
    
    
    /**
     * Returns whether this location is valid, i.e., the coordinates are within boundaries
     * 
     * @return true if valid, false if not
     */
    public boolean isValid() {
        // Only upper bounds are checked, so a negative row or column still counts as valid. The
        // check reads the model's current height and width on each call, so the same location can
        // become invalid after the model is resized.
        if (myRow < myModel.getHeight() && myColumn < myModel.getWidth())
            return true;
        else
            return false;
    }
    
    
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("Row=").append(myRow).append(",");
        s.append("Column=").append(myColumn);
        return s.toString();
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof Location) {
            Location l = (Location)o;
            // The model is not compared, so locations with the same row and column in different
            // models are equal.
            isEqual = l.myRow == myRow
                && l.myColumn == myColumn;
        }
        return isEqual;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return myRow * 31 + myColumn;
    }
    
    
}
