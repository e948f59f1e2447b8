/*
 * Wraps the PAX POSLink SDK for one payment terminal reached over TCP. The constructor writes the
 * host, port and timeout into an INI settings file, reloads it, and initialises the SDK, whose
 * callback supplies the PosLink instance. Payment and batch-close requests are built from DTOs and
 * handed, with that instance, to tasks run through AsyncPosLinkTask. The print methods instead
 * build their tasks from the context and the stored comm settings. Each request replaces
 * mCurrentTask and mAsyncTask, so only the latest is referenced, and a payment in progress is
 * published in a static field so cancelActiveTransaction can reach it.
 */
package com.melleto.poslinklib;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.melleto.poslinklib.base.BaseTask;
import com.melleto.poslinklib.config.SettingINI;
import com.melleto.poslinklib.dto.CashInOutVoucherDto;
import com.melleto.poslinklib.dto.CloseBatchRequestDto;
import com.melleto.poslinklib.dto.InvoiceVoucherDto;
import com.melleto.poslinklib.dto.KitchenOderRestaurantVoucherDto;
import com.melleto.poslinklib.dto.KitchenOrderVoucherDto;
import com.melleto.poslinklib.dto.PrinterSettingModel;
import com.melleto.poslinklib.dto.RestaurantInvoiceVoucherDto;
import com.melleto.poslinklib.dto.TransactionRequestDto;
import com.melleto.poslinklib.dto.TransactionType;
import com.melleto.poslinklib.responses.CloseBatchResponse;
import com.melleto.poslinklib.responses.PrintResponse;
import com.melleto.poslinklib.responses.TransactionResponse;
import com.melleto.poslinklib.tasks.CashInOutPrintTask;
import com.melleto.poslinklib.tasks.CloseBatchTask;
import com.melleto.poslinklib.tasks.InvoicePrintTask;
import com.melleto.poslinklib.tasks.KitchenOrderPrintTask;
import com.melleto.poslinklib.tasks.KitchenOrderRestaurantPrintTask;
import com.melleto.poslinklib.tasks.RestaurantInvoicePrintTask;
import com.melleto.poslinklib.tasks.TransactionTask;
import com.melleto.poslinklib.util.POSLinkCreatorWrapper;
import com.melleto.poslinklib.util.PaxAmount;
import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

public class PosLinkLib {
    private static final String TAG = "PosLinkLib";
    /**
     * Used when a timeout of 0 is passed, and by the three-argument constructor.
     */
    public static final long REQUEST_TIMEOUT = 60000L;

    /**
     * Assigned only inside the creation callback in initPOSLink, so it stays null until that runs;
     * cancelTransaction checks for this, and tasks take whatever value it holds when they are
     * built.
     */
    private PosLink mPosLink;
    private BaseTask mCurrentTask;
    private CommSetting mCommSetting;
    private AsyncPosLinkTask mAsyncTask;
    private String mSettingFilePath;
    private String mLogFilePath;
    private long mTimeout;
    private ProcessTransResult mPtr;
    /**
     * Starts at -1, which matches none of the handled status codes.
     */
    private int lastReportedStatus = -1;

    // Holds the instance currently running a payment, so it can be cancelled statically.
    private static volatile PosLinkLib sActiveInstance = null;


    Context mContext;

    /**
     * Expects a non-empty path. A trailing '/' is added when absent, so "files/pos" and
     * "files/pos/" both yield "files/pos/setting.ini" and "files/pos/POSLog".
     */
    public PosLinkLib(Context mContext,String path, String address, long timeout) {
        this.mContext = mContext;
        if (path.charAt(path.length() - 1) != '/') {
            path += "/";
        }

        mSettingFilePath = path + "setting.ini";
        mLogFilePath = path + "POSLog";

            mTimeout = timeout;

        // mTimeout must be set before setupPosSetting runs, because that method writes it into the
        // comm settings; a timeout of 0 falls back to REQUEST_TIMEOUT.
        if( mTimeout == 0){
            mTimeout = REQUEST_TIMEOUT;
        }

        mCommSetting = setupPosSetting(mSettingFilePath, address);

        initPOSLink(mContext, mCommSetting);
    }
    public PosLinkLib(Context mContext,String path, String address) {
        this(mContext,path,address,REQUEST_TIMEOUT);
    }



    /**
     * Logs every status but acts only when it differs from the previous one, so repeated reports
     * of the same prompt are handled once; codes outside the switch still update
     * lastReportedStatus.
     */
    private final AbstractPosLink.ReportStatusListener mReportStatusListener = new AbstractPosLink.ReportStatusListener() {
        @Override
        public void onReportStatus(int status) {
            Log.d(TAG, "onReportStatus: " + status);
            if (status != lastReportedStatus) {
                // 103 is the "remind" message code for terminal prompts
                switch (status) {
                    case 0:
                        Message msgCardInput = new Message();
                        msgCardInput.what = 103;
                        msgCardInput.obj = "Ready for CARD INPUT";
                        break;
                    case 1:
                        Message msgPinEntry = new Message();
                        msgPinEntry.what = 103;
                        msgPinEntry.obj = "Ready for PIN ENTRY";
                        break;
                    case 2:
                        Message msgSign = new Message();
                        msgSign.what = 103;
                        msgSign.obj = "Ready for SIGNATURE";
                        break;
                    case 3:
                        Message msgOnline = new Message();
                        msgOnline.what = 103;
                        msgOnline.obj = "Ready for ONLINE PROCESSING";
                        break;
                    case 4:
                        Message msgNewCardInput = new Message();
                        msgNewCardInput.what = 103;
                        msgNewCardInput.obj = "Ready for NEW CARD INPUT";
                        break;
                    case 5:
                        Message msgSignRetry = new Message();
                        msgSignRetry.what = 103;
                        msgSignRetry.obj = "Ready for Signature retry by pressing CLEAR key";
                        break;
                    case 6:
                        Message msgRepin = new Message();
                        msgRepin.what = 103;
                        msgRepin.obj = " Ready for PIN retry by inputting wrong offline PIN for EMV.";
                        break;
                    case 9020002:
                        Message msgCashback = new Message();
                        msgCashback.what = 103;
                        msgCashback.obj = "Ready for Entering Cashback.";
                        break;

                }
                lastReportedStatus = status;
            }
        }
    };


    /**
     * Reads the comm settings stored at path, overrides them with TCP, the timeout and the given
     * host and port, and writes them back. It then returns a fresh read of the file, so the result
     * matches what is persisted. If the log settings cannot be loaded from the same file, debug
     * logging to mLogFilePath is enabled and saved there.
     */
    private CommSetting setupPosSetting(String path, String address) {
        CommSetting setting = SettingINI.getCommSettingFromFile(path);

        String ipAddr = "127.0.0.1:001766";
        if (address != null) ipAddr = address;

        String[] hostAndPort = ipAddr.split(":");

        String dstIP = hostAndPort.length > 0 ? hostAndPort[0] : "127.0.0.1";
        String dstPort = hostAndPort.length > 1 ? hostAndPort[1] : "001766";

        setting.setType("TCP");
        setting.setTimeOut(String.valueOf(mTimeout));
        setting.setDestIP(dstIP);
        setting.setDestPort(dstPort);
        setting.setEnableProxy(false);

        SettingINI.saveCommSettingToFile(path, setting);

        if (!SettingINI.loadSettingFromFile(path)) {
            LogSetting.setLogMode(true);
            LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
            LogSetting.setOutputPath(mLogFilePath);

            SettingINI.saveLogSettingToFile(path);
        }

        setting = SettingINI.getCommSettingFromFile(path);

        return setting;
    }

    /**
     * POSLinkAndroid is initialised before the PosLink is created; the creation callback stores
     * the instance and gives it the same comm settings and the status listener.
     */
    private void initPOSLink(Context context, CommSetting commSetting) {
        POSLinkAndroid.init(context, commSetting);
        POSLinkCreatorWrapper.createSync(context, mSettingFilePath, poslink -> {
            this.mPosLink = poslink;
            mPosLink.SetCommSetting(commSetting);
            mPosLink.setReportStatusListener(mReportStatusListener);
        });
    }

    private PaymentResponse getResponse() {
        return mPosLink.PaymentResponse;
    }


    /**
     * Closes the batch with transaction type BATCHCLOSE and the two references from the DTO; the
     * task receives mPosLink as it stands at this call.
     */
    public void closeBatch(CloseBatchRequestDto closeBatchRequest, BaseTask.ResultCallback<CloseBatchResponse> callback) {
        BatchRequest request = new BatchRequest();
        request.TransType = request.ParseTransType("BATCHCLOSE");
        request.ECRRefNum = closeBatchRequest.ecrRefNum;
        request.RefNum = closeBatchRequest.refNum;
        mCurrentTask = new CloseBatchTask(mPosLink, request);
        mCurrentTask.setCallback(callback);
        mAsyncTask = new AsyncPosLinkTask(mCurrentTask);
        mAsyncTask.execute();
    }

    /**
     * The fields filled depend on the transaction type. SALE sends the amount and, only if
     * positive, the tip; VOID sends just the original references and no amount; RETURN sends the
     * amount plus the original references. Other types carry only the tender, the type and the two
     * reference numbers. Amounts go through PaxAmount.toCents, so 12.5 becomes "1250".
     */
    public void makePayment(TransactionRequestDto dto, BaseTask.ResultCallback<TransactionResponse> callback) {
        PaymentRequest request = new PaymentRequest();
        request.TenderType = dto.tenderType.getValue();
        request.TransType = dto.transType.getValue();
        request.ECRRefNum = dto.ecrRefNum;
        request.InvNum = dto.invNum;
        if (request.TransType == TransactionType.SALE.getValue()) {
            request.Amount = PaxAmount.toCents(dto.amount);
            if (dto.tipAmt > 0) {
                request.TipAmt = PaxAmount.toCents(dto.tipAmt);
            }
        } else if (request.TransType == TransactionType.VOID.getValue()) {
            request.OrigRefNum = dto.origRefNum;
            request.OrigECRRefNum = dto.origEcrRefNum;
        } else if (request.TransType == TransactionType.RETURN.getValue()) {
            request.Amount = PaxAmount.toCents(dto.amount);
            request.OrigRefNum = dto.origRefNum;
            request.OrigECRRefNum = dto.origEcrRefNum;
        }
        // Published before the task starts, so cancelActiveTransaction can reach this instance
        // while the terminal is waiting.
        sActiveInstance = this;
        TransactionTask task = new TransactionTask(mPosLink, request);
        // Wraps the caller's callback so the static reference is cleared before the result is
        // delivered.
        task.setCallback(new BaseTask.ResultCallback<TransactionResponse>() {
            @Override
            public void onFinish(TransactionResponse result) {
                clearActiveInstance();
                callback.onFinish(result);
            }
        });
        mCurrentTask = task;
        mAsyncTask = new AsyncPosLinkTask(mCurrentTask);
        mAsyncTask.execute();
    }

    /**
     * Clears only if this instance is still the published one, so finishing here does not drop a
     * payment started later on another instance.
     */
    private void clearActiveInstance() {
        if (sActiveInstance == this) {
            sActiveInstance = null;
        }
    }

    /**
     * Reads the volatile field once into a local, so the null check and the call use the same
     * instance even if the field is cleared concurrently.
     */
    public static void cancelActiveTransaction() {
        PosLinkLib instance = sActiveInstance;
        if (instance != null) {
            instance.cancelTransaction();
        }
    }

    /**
     * Works on a local copy of mPosLink and only logs when the instance has not been created yet;
     * errors from CancelTrans are logged rather than rethrown.
     */
    public void cancelTransaction() {
        PosLink poslink = mPosLink;
        if (poslink == null) {
            Log.w(TAG, "cancelTransaction: mPosLink is null, nothing to cancel");
            return;
        }
        try {
            poslink.CancelTrans();
        } catch (Exception e) {
            Log.e(TAG, "cancelTransaction: error calling CancelTrans", e);
        }
    }

    /**
     * Print tasks are built from the context and the stored comm settings rather than mPosLink,
     * and they replace the current task like every other request.
     */
    public void printInvoiceVoucher(PrinterSettingModel printerSettingModel, InvoiceVoucherDto invoiceVoucherDto, BaseTask.ResultCallback<PrintResponse> callback) {
        mCurrentTask = new InvoicePrintTask(mContext, mCommSetting, printerSettingModel, invoiceVoucherDto);
        mCurrentTask.setCallback(callback);
        mAsyncTask = new AsyncPosLinkTask(mCurrentTask);
        mAsyncTask.execute();
    }

    /**
     * Same flow as printInvoiceVoucher, using the restaurant invoice task.
     */
    public void printRestaurantInvoiceVoucher(PrinterSettingModel printerSettingModel, RestaurantInvoiceVoucherDto invoiceVoucherDto, BaseTask.ResultCallback<PrintResponse> callback) {
        mCurrentTask = new RestaurantInvoicePrintTask(mContext, mCommSetting, printerSettingModel, invoiceVoucherDto);
        mCurrentTask.setCallback(callback);
        mAsyncTask = new AsyncPosLinkTask(mCurrentTask);
        mAsyncTask.execute();
    }

    /**
     * Same flow as printInvoiceVoucher, using the cash in/out task.
     */
    public void printCashInOut(PrinterSettingModel printerSettingModel, CashInOutVoucherDto dto, BaseTask.ResultCallback<PrintResponse> callback) {
        mCurrentTask = new CashInOutPrintTask(mContext, mCommSetting, printerSettingModel, dto);
        mCurrentTask.setCallback(callback);
        mAsyncTask = new AsyncPosLinkTask(mCurrentTask);
        mAsyncTask.execute();
    }

    /**
     * Same flow as printInvoiceVoucher, using the kitchen order task.
     */
    public void printKitchenOrder(PrinterSettingModel printerSettingModel, KitchenOrderVoucherDto dto, BaseTask.ResultCallback<PrintResponse> callback) {
        mCurrentTask = new KitchenOrderPrintTask(mContext, mCommSetting, printerSettingModel, dto);
        mCurrentTask.setCallback(callback);
        mAsyncTask = new AsyncPosLinkTask(mCurrentTask);
        mAsyncTask.execute();
    }

    /**
     * Same flow as printInvoiceVoucher, using the restaurant kitchen order task.
     */
    public void printKitchenOrderRestaurant(PrinterSettingModel printerSettingModel, KitchenOderRestaurantVoucherDto dto, BaseTask.ResultCallback<PrintResponse> callback) {
        mCurrentTask = new KitchenOrderRestaurantPrintTask(mContext, mCommSetting, printerSettingModel, dto);
        mCurrentTask.setCallback(callback);
        mAsyncTask = new AsyncPosLinkTask(mCurrentTask);
        mAsyncTask.execute();
    }
}
