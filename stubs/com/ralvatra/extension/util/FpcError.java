/*
 * Stand-in for the sensor's extension library: an error that the sensor's service reports, its
 * code and, where the library names it, its external enum.
 */
package com.ralvatra.extension.util;

public class FpcError {

    public enum Error {
        FPC_ERROR_STATE
    }

    private final int mErrorCode;
    private final Error mExternalEnum;

    /**
     * @param externalEnum null for an error that the library does not name
     */
    public FpcError(int errorCode, Error externalEnum) {
        mErrorCode = errorCode;
        mExternalEnum = externalEnum;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public Error getExternalEnum() {
        return mExternalEnum;
    }
}
