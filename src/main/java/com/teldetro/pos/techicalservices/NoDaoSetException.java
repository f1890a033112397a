package com.teldetro.pos.techicalservices;

/**
 * Checked exception with no fields or message of its own.
 */
public class NoDaoSetException extends Exception {

	private static final long serialVersionUID = 1L;

}
