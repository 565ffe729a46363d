package com.valtator.util.json;

/**
 * A string translatable interface. If a class implements the JSONString
 * interface, then it can override the to JSONString method of JSON.
 *
 */
public interface JSONString {
    /**
     * Get the string associated with an object.
     * @return A string which is in JSONString format.
     */
    public String toJSONString();
}
