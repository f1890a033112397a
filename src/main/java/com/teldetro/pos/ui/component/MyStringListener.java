/*
 * Single-method callback that maps a String to an Integer result.
 */
package com.teldetro.pos.ui.component;

public interface MyStringListener{
    public Integer computeSomething(String s);
}
