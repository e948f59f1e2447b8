/*
 * Stand-in for the electronic-invoicing SDK's container, with only the members the app calls.
 * Its state lives in the app's files folder, where the app's FE wipe finds it: settings/ holds
 * the QR code, the PKCS#12 certificate and its password; documents/data/ holds the signed
 * documents, one JSON file each. The licence and invoicing services can't be reached from here,
 * so authUnlimited and authentication always refuse. Callbacks run on the calling thread.
 */
package com.tfhka.emiterlibrary.main;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tfhka.emiterlibrary.data.CallbackResult;
import com.tfhka.emiterlibrary.domain.models.Enterprise;
import com.tfhka.emiterlibrary.domain.models.GeneralDocument;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

public class SDKContainer {
    private final File settings;
    private final File documents;

    SDKContainer(Context context) {
        settings = new File(context.getFilesDir(), "settings");
        documents = new File(context.getFilesDir(), "documents/data");
    }

    /** Stores the QR code that emitOffline must be given; a blank one is refused. */
    public void saveCodeQR(String qr, CallbackResult<String> callback) {
        try {
            if (qr == null || qr.trim().isEmpty()) throw new IllegalArgumentException("Código QR vacío");
            write(new File(settings, "qr"), qr);
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        callback.onSuccess("QR guardado");
    }

    /** Opens the file as a PKCS#12 key store with the password and keeps both for signing. */
    public void saveCertificate(File file, String password, CallbackResult<String> callback) {
        try {
            byte[] p12 = read(file);
            keyStore(p12, password);
            settings.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(settings, "certificate.p12"))) {
                out.write(p12);
            }
            write(new File(settings, "password"), password);
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        callback.onSuccess("Certificado guardado");
    }

    /**
     * Signs the document (SHA256withRSA) with the saved certificate, stores it as pending and
     * answers JSON with cufe, documentNumber, totalAmount and status.
     */
    public void emitOffline(String qr, GeneralDocument document, CallbackResult<String> callback) {
        JsonObject answer = new JsonObject();
        try {
            File p12 = new File(settings, "certificate.p12");
            File savedQr = new File(settings, "qr");
            if (!p12.isFile() || !savedQr.isFile()) throw new IllegalStateException("Certificado no configurado");
            if (!text(savedQr).equals(qr)) throw new IllegalArgumentException("El código QR no es el del certificado guardado");
            String password = text(new File(settings, "password"));
            KeyStore store = keyStore(read(p12), password);
            String json = new Gson().toJson(document);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey(store, password));
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String cufe = cufe(document);
            answer.addProperty("cufe", cufe);
            answer.addProperty("documentNumber", document.documentNumber);
            answer.addProperty("totalAmount", document.totalAmount);
            answer.addProperty("status", "pending");
            JsonObject stored = answer.deepCopy();
            stored.add("document", JsonParser.parseString(json));
            stored.addProperty("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            write(new File(documents, cufe + ".json"), stored.toString());
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        callback.onSuccess(answer.toString());
    }

    /** Number of stored documents still pending. */
    public void getDocumentPendingCount(String token, CallbackResult<Integer> callback) {
        int count = 0;
        try {
            for (File f : storedDocuments()) if ("pending".equals(status(f))) count++;
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        callback.onSuccess(count);
    }

    /** The licence server's check: it always refuses here. */
    public void authUnlimited(String license, String publicKey, CallbackResult<String> callback) {
        callback.onException(new SecurityException("Verificación de licencia rechazada por el servidor de licencias"));
    }

    /** The invoicing service's user/password check: it always refuses here. */
    public void authentication(String jsonAuth, CallbackResult<String> callback) {
        callback.onException(new SecurityException("Autenticación rechazada por el servicio de facturación"));
    }

    /** Marks the pending documents sent and answers how many. */
    public void emitDocumentsPending(String token, CallbackResult<String> callback) {
        int sent = 0;
        try {
            for (File f : storedDocuments()) {
                JsonObject doc = JsonParser.parseString(text(f)).getAsJsonObject();
                if (!"pending".equals(doc.get("status").getAsString())) continue;
                doc.addProperty("status", "sent");
                write(f, doc.toString());
                sent++;
            }
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        callback.onSuccess("{\"sent\":" + sent + "}");
    }

    /** Answers how many stored documents were sent. */
    public void getFolios(String token, CallbackResult<String> callback) {
        int used = 0;
        try {
            for (File f : storedDocuments()) if ("sent".equals(status(f))) used++;
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        callback.onSuccess("{\"folioTotalsUsed\":" + used + "}");
    }

    /** Checks the RUC's form: groups of letters and digits joined by dashes. */
    public void validateRuc(String token, String ruc, String typeRuc, CallbackResult<String> callback) {
        if (ruc == null || !ruc.matches("[0-9A-Za-z]+(-[0-9A-Za-z]+)*")) {
            callback.onException(new IllegalArgumentException("RUC con formato inválido"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ruc", ruc);
        answer.addProperty("typeRuc", typeRuc);
        answer.addProperty("valid", true);
        callback.onSuccess(answer.toString());
    }

    /** The document's unique code from its type, issuer, branch, point of sale, number, date and random. */
    private static String cufe(GeneralDocument d) {
        Enterprise e = d.enterprise != null ? d.enterprise : new Enterprise();
        String date = d.documentDate == null ? "" : new SimpleDateFormat("yyyyMMdd", Locale.US).format(d.documentDate);
        return "FE" + str(d.documentType) + str(e.identificationNumber) + "-" + str(e.dvId) + str(d.branch)
                + str(d.pointSale) + str(d.documentNumber) + date + d.random;
    }

    private static KeyStore keyStore(byte[] p12, String password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(p12), password.toCharArray());
        return store;
    }

    private static PrivateKey privateKey(KeyStore store, String password) throws GeneralSecurityException {
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) return (PrivateKey) store.getKey(alias, password.toCharArray());
        }
        throw new GeneralSecurityException("El certificado no tiene clave privada");
    }

    private File[] storedDocuments() {
        File[] files = documents.listFiles();
        return files != null ? files : new File[0];
    }

    private static String status(File f) throws IOException {
        return JsonParser.parseString(text(f)).getAsJsonObject().get("status").getAsString();
    }

    private static String str(String s) {
        return s != null ? s : "";
    }

    private static byte[] read(File f) throws IOException {
        byte[] bytes = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(bytes);
        }
        return bytes;
    }

    private static String text(File f) throws IOException {
        return new String(read(f), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
