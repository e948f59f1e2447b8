package com.melleto.poslinklib.tasks;

import android.content.Context;

import com.melleto.poslinklib.base.BaseTask;
import com.melleto.poslinklib.dto.PrinterSettingModel;
import com.melleto.poslinklib.dto.VoucherDto;
import com.melleto.poslinklib.responses.PrintResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared by the print tasks: lays a voucher out as receipt text at the printer's line width, with the
 * app's version as the last line, and prints it with the printer's copies on the terminal through a
 * PosLink made with the task's CommSetting.
 */
public abstract class ReceiptPrintTask extends BaseTask<PrintResponse> {
    /** The terminal's ResultCode for a job done. */
    private static final String RESULT_OK = "000000";

    private final Context context;
    private final CommSetting commSetting;
    private final PrinterSettingModel printer;
    private final VoucherDto voucher;

    protected ReceiptPrintTask(Context context, CommSetting commSetting, PrinterSettingModel printer, VoucherDto voucher) {
        this.context = context;
        this.commSetting = commSetting;
        this.printer = printer;
        this.voucher = voucher;
    }

    /** Adds the voucher's lines to the receipt. */
    protected abstract void layOut(Layout receipt);

    @Override
    public PrintResponse execute() {
        Layout receipt = new Layout(printer.lineWidth);
        layOut(receipt);
        receipt.center(voucher.appVersion);

        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("PRINTER");
        request.PrintData = receipt.toString();
        request.PrintCopy = String.valueOf(printer.copies);
        posLink.ManageRequest = request;
        PrintResponse response = new PrintResponse();
        if (response.takeResult(posLink.ProcessTrans())) {
            response.success = RESULT_OK.equals(posLink.ManageResponse.ResultCode);
            response.message = posLink.ManageResponse.ResultTxt;
        }
        return response;
    }

    /**
     * Receipt text of a fixed width: text wraps at spaces (a longer word is cut), a row puts its
     * label left and its value flush right, and a row or text without a value adds nothing.
     */
    protected static final class Layout {
        private final int width;
        private final StringBuilder text = new StringBuilder();

        Layout(int width) {
            this.width = width;
        }

        Layout separator() {
            return add("-".repeat(width));
        }

        Layout text(String s) {
            if (s == null || s.isEmpty()) return this;
            for (String piece : wrap(s, width)) add(piece);
            return this;
        }

        Layout center(String s) {
            if (s == null || s.isEmpty()) return this;
            for (String piece : wrap(s, width)) add(" ".repeat((width - piece.length()) / 2) + piece);
            return this;
        }

        Layout center(List<String> lines) {
            for (String line : lines) center(line);
            return this;
        }

        /** The label wraps in the columns the value leaves; the value ends the first line. */
        Layout row(String label, String value) {
            if (value == null || value.isEmpty()) return this;
            int room = width - value.length() - 1;
            if (room < 1) {
                text(label);
                return add(" ".repeat(Math.max(0, width - value.length())) + value);
            }
            List<String> pieces = wrap(label, room);
            String first = pieces.get(0);
            add(first + " ".repeat(width - first.length() - value.length()) + value);
            for (String piece : pieces.subList(1, pieces.size())) add(piece);
            return this;
        }

        Layout amount(String label, Double amount) {
            return amount == null ? this : row(label, money(amount));
        }

        private Layout add(String line) {
            if (text.length() > 0) text.append('\n');
            text.append(line);
            return this;
        }

        @Override
        public String toString() {
            return text.toString();
        }

        static String money(double amount) {
            return String.format(Locale.US, "%.2f", amount);
        }

        /** 2.0 gives "2", 1.5 gives "1.5". */
        static String quantity(double quantity) {
            return BigDecimal.valueOf(quantity).stripTrailingZeros().toPlainString();
        }

        static List<String> wrap(String s, int width) {
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String word : s.trim().split("\\s+")) {
                if (line.length() > 0 && line.length() + 1 + word.length() <= width) {
                    line.append(' ').append(word);
                    continue;
                }
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                while (word.length() > width) {
                    lines.add(word.substring(0, width));
                    word = word.substring(width);
                }
                line.append(word);
            }
            lines.add(line.toString());
            return lines;
        }
    }
}
