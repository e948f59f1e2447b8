/*
 * Stand-in for the PAX POSLink SDK's PosLink: plays the payment terminal inside the process and opens
 * no socket. Answers are computed from the request: sales and returns above zero are approved after
 * the card wait and join the current batch (one terminal per process), a void takes an approved sale
 * out of the batch, BATCHCLOSE reports the batch and empties it, PRINTER prints to System.out.
 */
package com.pax.poslink;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PosLink extends AbstractPosLink {
    private static final String CODE_OK = "000000";
    private static final String CODE_DECLINED = "000100";
    private static final String CODE_ABORTED = "000200";
    /** How long the terminal waits for the card of a sale or return. */
    private static final long CARD_WAIT_MS = 1000;
    private static final String TEST_CARD = "4111111111111111";
    private static final String PRINTER_PREFIX = "[PAX printer] ";

    /** The terminal's current batch: approved sales and returns. Guarded by PosLink.class. */
    private static final List<Entry> sBatch = new ArrayList<>();
    private static long sLastRefNum;
    private static final SecureRandom sRandom = new SecureRandom();

    public PaymentRequest PaymentRequest;
    public PaymentResponse PaymentResponse;
    public BatchRequest BatchRequest;
    public BatchResponse BatchResponse;
    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;

    private CommSetting mCommSetting = POSLinkAndroid.commSetting();
    private boolean mCancelled;

    /** The context is the app's; the stand-in needs nothing from it. */
    public PosLink(Context context) {
    }

    public void SetCommSetting(CommSetting setting) {
        mCommSetting = setting;
    }

    /** Serves the request field that is set (PaymentRequest, else BatchRequest, else ManageRequest) and clears it. */
    public ProcessTransResult ProcessTrans() {
        try {
            if (PaymentRequest != null) {
                PaymentRequest request = PaymentRequest;
                PaymentRequest = null;
                return pay(request);
            }
            if (BatchRequest != null) {
                BatchRequest request = BatchRequest;
                BatchRequest = null;
                return batch(request);
            }
            if (ManageRequest != null) {
                ManageRequest request = ManageRequest;
                ManageRequest = null;
                return manage(request);
            }
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "No request set");
        } finally {
            synchronized (this) {
                mCancelled = false;
            }
        }
    }

    /** Cancels the transaction running or about to run on this PosLink while it waits for the card. */
    public synchronized void CancelTrans() {
        mCancelled = true;
        notifyAll();
    }

    private ProcessTransResult pay(PaymentRequest request) {
        PaymentResponse = new PaymentResponse();
        int type = request.TransType;
        boolean sale = type == request.ParseTransType("SALE");
        if (sale || type == request.ParseTransType("RETURN")) {
            long amount = cents(request.Amount);
            if (amount <= 0) {
                return answer(CODE_DECLINED, "DECLINED", null);
            }
            if (sale) {
                amount += Math.max(0, cents(request.TipAmt));
            }
            ProcessTransResult timeout = waitForCard();
            if (timeout != null) {
                return timeout;
            }
            synchronized (this) {
                if (mCancelled) {
                    return answer(CODE_ABORTED, "ABORTED", null);
                }
            }
            Entry entry = new Entry(sale, amount);
            synchronized (PosLink.class) {
                entry.refNum = String.valueOf(++sLastRefNum);
                sBatch.add(entry);
            }
            return answer(CODE_OK, "APPROVED", entry);
        }
        if (type == request.ParseTransType("VOID")) {
            synchronized (PosLink.class) {
                for (Entry sold : sBatch) {
                    if (sold.sale && sold.refNum.equals(request.OrigRefNum)) {
                        sBatch.remove(sold);
                        Entry voided = new Entry(false, sold.amount);
                        voided.refNum = String.valueOf(++sLastRefNum);
                        return answer(CODE_OK, "APPROVED", voided);
                    }
                }
            }
            return answer(CODE_DECLINED, "DECLINED", null);
        }
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "Unsupported TransType " + type);
    }

    /** Reports "ready for card input" and waits for the card; null once the card is in (or the wait was cancelled). */
    private ProcessTransResult waitForCard() {
        if (mReportStatusListener != null) {
            mReportStatusListener.onReportStatus(0);
        }
        long limit = Long.parseLong(mCommSetting.getTimeOut());
        // Whatever timeout is configured, the card wait here lasts at most one second and reads no
        // card, unlike a real terminal, which waits for the customer's card. For example, a 500 ms
        // timeout gives TIMEOUT after 500 ms, while the default 60000 ms gives an approval after
        // 1000 ms.
        long end = System.currentTimeMillis() + Math.min(limit, CARD_WAIT_MS);
        synchronized (this) {
            long left;
            while (!mCancelled && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "Interrupted");
                }
            }
            if (!mCancelled && limit < CARD_WAIT_MS) {
                return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.TIMEOUT, "Timeout after " + limit + " ms");
            }
        }
        return null;
    }

    private ProcessTransResult answer(String code, String text, Entry approved) {
        PaymentResponse.ResultCode = code;
        PaymentResponse.ResultTxt = text;
        if (approved != null) {
            PaymentResponse.RefNum = approved.refNum;
            // The authorization code is a random six-digit number drawn here, whereas a real
            // terminal passes on the code returned by the payment host.
            PaymentResponse.AuthCode = String.format("%06d", sRandom.nextInt(1_000_000));
            PaymentResponse.ApprovedAmount = String.valueOf(approved.amount);
            // Every approval reports the same masked test card and VISA, whereas a real terminal
            // reports the card that was actually presented.
            PaymentResponse.MaskedCard = "************" + TEST_CARD.substring(TEST_CARD.length() - 4);
            PaymentResponse.CardType = "VISA";
        }
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "");
    }

    private ProcessTransResult batch(BatchRequest request) {
        if (request.TransType != request.ParseTransType("BATCHCLOSE")) {
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "Unsupported TransType " + request.TransType);
        }
        long saleCount = 0, saleAmount = 0, returnCount = 0, returnAmount = 0;
        synchronized (PosLink.class) {
            for (Entry entry : sBatch) {
                if (entry.sale) {
                    saleCount++;
                    saleAmount += entry.amount;
                } else {
                    returnCount++;
                    returnAmount += entry.amount;
                }
            }
            sBatch.clear();
        }
        BatchResponse = new BatchResponse();
        BatchResponse.ResultCode = CODE_OK;
        BatchResponse.ResultTxt = "OK";
        BatchResponse.SaleCount = String.valueOf(saleCount);
        BatchResponse.SaleAmount = String.valueOf(saleAmount);
        BatchResponse.ReturnCount = String.valueOf(returnCount);
        BatchResponse.ReturnAmount = String.valueOf(returnAmount);
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "");
    }

    private ProcessTransResult manage(ManageRequest request) {
        if (request.TransType != request.ParseTransType("PRINTER")) {
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "Unsupported TransType " + request.TransType);
        }
        int copies = request.PrintCopy == null || request.PrintCopy.isEmpty() ? 1 : Integer.parseInt(request.PrintCopy.trim());
        String[] lines = (request.PrintData == null ? "" : request.PrintData).split("\n");
        synchronized (PosLink.class) {
            for (int copy = 0; copy < copies; copy++) {
                for (String line : lines) {
                    System.out.println(PRINTER_PREFIX + line);
                }
            }
        }
        ManageResponse = new ManageResponse();
        ManageResponse.ResultCode = CODE_OK;
        ManageResponse.ResultTxt = "OK";
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "");
    }

    /** Cents from the request's text; 0 when absent or not a number. */
    private static long cents(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final class Entry {
        final boolean sale;
        final long amount;
        String refNum;

        Entry(boolean sale, long amount) {
            this.sale = sale;
            this.amount = amount;
        }
    }
}
