package com.telvono.parkeasy_android.helpers.database.helper;

/**
 * abstract class for single entry entities
 *
 */

public abstract class DatabaseEntity {
    private String dbName;


    /**
     * constructor
     *
     * @param dbName database name
     */
    public DatabaseEntity(String dbName) {
        this.dbName = dbName;
    }

    /**
     * return the column name for prmary key
     *
     * <b>By default, it is the first object in the array returned by {@link #getColumns()}
     *
     * @return primary key column name
     */
    public String getPrimaryKey() {
        // getColumns() must return at least one name, because index 0 is read unconditionally.
        return getColumns()[0];
    }

    /**
     * return the id of this entry
     *
     * @return id
     */
    public String getId() {
        // Returns whatever getter() gives for the first column. That is the value used in WHERE
        // clauses for update and delete.
        return getter(getPrimaryKey());
    }


    /**
     * database name
     *
     * @return database name
     */
    public String getDbName() {
        return dbName;
    }


    /**
     * method to return all the columns name
     * <b>IMPORTANT</b>, return all possible column name, even if it is not required to fill every
     * single time
     *
     * <b>First object in the array should be the primary key</b>
     *
     * @return column names
     */
    public abstract String[] getColumns();

    /**
     * getter for the columns name
     * @param attributeName column name
     * @return requested data
     */
    public abstract String getter(String attributeName);

    /**
     * setter for the columns name
     *
     * @param attributeName column name
     * @param value value to be set
     */
    public abstract void setter(String attributeName, String value);
}
