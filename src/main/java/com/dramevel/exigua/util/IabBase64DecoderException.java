/*
 * Checked exception that carries only an optional message; serialVersionUID fixes its serialized
 * form.
 */
package com.dramevel.exigua.util;

public class IabBase64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;
    public IabBase64DecoderException(){}
    public IabBase64DecoderException(String message) { super(message);}
    
}
