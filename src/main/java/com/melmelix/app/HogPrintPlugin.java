/*
 * Writes the decoded PDF to a new temp file in the cache directory, then on the UI thread hands
 * that file to the system print framework under the given job name. The call resolves once the
 * print job is started, not when printing ends. Missing data rejects before any file is made, and
 * decode or write failures reject with the exception's message.
 */
package com.melmelix.app;

import android.content.Context;
import android.print.PrintManager;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Capacitor plugin "HogPrint": the portal page (through hog-shim.js) hands it a PDF as base64,
 * and it prints the PDF through Android's print framework with PdfPrintAdapter.
 */
@CapacitorPlugin(name = "HogPrint")
public class HogPrintPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) { call.reject("PDF data is required"); return; }
        String name = call.getString("name", getContext().getString(R.string.app_name));
        try {
            File pdf = File.createTempFile("print", ".pdf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(pdf)) {
                // Bad base64 throws IllegalArgumentException, which the catch below turns into a
                // rejection.
                out.write(Base64.decode(data, Base64.DEFAULT));
            }
            getActivity().runOnUiThread(() -> {
                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                pm.print(name, new PdfPrintAdapter(pdf), null);
                call.resolve();
            });
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }
}
