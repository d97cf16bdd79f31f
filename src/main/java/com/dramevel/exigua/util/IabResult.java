/*
 * Holds a billing response code and a message, and only code 0 counts as success. A null or blank
 * message is replaced by IabHelper's description of the code; otherwise that description is
 * appended in parentheses.
 */
package com.dramevel.exigua.util;

public class IabResult {
    int m_nResponse;
    String m_strMsg;

    public IabResult(int nResponse, String strMsg) {
        m_nResponse = nResponse;
        if (strMsg == null || strMsg.trim().length() == 0) {
            m_strMsg = IabHelper.getResponseDesc(nResponse);
        }
        else {
            m_strMsg = strMsg + " (response : " + IabHelper.getResponseDesc(nResponse) +")";
        }
    }
    public int getResponse() {return m_nResponse; }
    public String getMessage() { return m_strMsg; }
    
    @Override
    public String toString() { return "IabResult : " + getMessage(); }

    public boolean isSuccess() { return m_nResponse == 0; }

    public boolean isFailure() { return !isSuccess(); }
}
