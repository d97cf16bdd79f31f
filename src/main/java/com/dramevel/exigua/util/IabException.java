/*
 * Checked exception that wraps an IabResult and takes its message from that result. The
 * constructors that take a response code and text build the IabResult first, and some also chain a
 * cause.
 */
package com.dramevel.exigua.util;

public class IabException extends Exception {
    IabResult m_Result;

    public IabException(int nResponse, String strMsg) {
        this(new IabResult(nResponse, strMsg));
    }
    
    public IabException(int nResponse, String strMsg, Exception cause) {
        this(new IabResult(nResponse, strMsg), cause);
    }

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        m_Result = r;
    }

    public IabResult getResult() { return m_Result; }
}
