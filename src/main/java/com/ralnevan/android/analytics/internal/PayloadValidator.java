package com.ralnevan.android.analytics.internal;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Some of the internal endpoints have limits on the size of the object and the size of the individual values. 
 * This class checks an event object against those limits.
 * 
 */
public final class PayloadValidator implements PropertyWriter {

    final int maxObjectBytes = 2048;

    final int maxValueLength = 1024;

    public PayloadValidator() {

    }

    @Override
    public final void write(JSONObject object) throws Exception {

        // Strings over 1024 characters and any array fail at once; nested objects are checked by
        // recursion, each against both limits.
        Iterator<String> i = object.keys();

        while (i.hasNext()) {
            String s = i.next();
            Object o = object.get(s);
            if (o instanceof String) {
                String asString = (String) o;
                if (asString.length() > maxValueLength) {
                    throw new Exception("Value of:" + s + " larger than " + maxValueLength);
                }
            } else if (o instanceof JSONObject) {
                this.write((JSONObject) o);
            } else if (o instanceof JSONArray) {
                throw new Exception("Arrays are not allowed ");
            }
        }

        // The size limit counts UTF-8 bytes of the serialized object, so non-ASCII text weighs
        // more than its character length.
        String asString = object.toString();

        if (asString.getBytes("UTF8").length > maxObjectBytes) {
            throw new Exception("Object is ('" + asString.substring(0, 20) + " ... ') is bigger than "
                    + maxObjectBytes + " bytes");
        }

    }

}
