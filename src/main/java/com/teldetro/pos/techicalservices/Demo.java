/*
 * testProduct has an empty body and ignores the given context.
 */
package com.teldetro.pos.techicalservices;

import android.content.Context;

public class Demo {

    public static void testProduct(Context ctx) {
    }

}
