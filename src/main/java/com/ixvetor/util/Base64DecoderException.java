/*
 * Checked exception with a no-message and a message constructor; its static block registers the
 * class with StringDecoder.
 */
package com.ixvetor.util;

import hooks.StringDecoder;

public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 0;

    static {
        StringDecoder.init(Base64DecoderException.class, 57);
    }

    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
