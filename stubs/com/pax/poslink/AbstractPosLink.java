/* Stand-in for the PAX POSLink SDK's AbstractPosLink: holds the listener that gets the terminal's prompt status codes. */
package com.pax.poslink;

public abstract class AbstractPosLink {
    public interface ReportStatusListener {
        void onReportStatus(int status);
    }

    protected ReportStatusListener mReportStatusListener;

    public void setReportStatusListener(ReportStatusListener listener) {
        mReportStatusListener = listener;
    }
}
