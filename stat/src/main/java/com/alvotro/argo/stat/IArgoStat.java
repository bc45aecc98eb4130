package com.alvotro.argo.stat;

public interface IArgoStat {
    /**
     * Fixed set of lookup keys; get accepts only these values.
     */
    public enum Key {
        PRODUCT_NAME,
        PRODUCT_OBJID
    }

    /**
     * Return value for a given key.
     *
     * @param key a non-null key instance
     * @return the value for the key
     */
    public String get(Key key);


}
