/*
 * Keeps failed transactions in a private SharedPreferences file, one entry per transaction, with
 * the signed data as key and the signature as value. storeFailedTransaction writes an entry and
 * reports it to analytics. loadFailedTransactionList reads all entries back, and
 * clearFailedTransaction removes one by its signed data.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class FailedTransactionManager implements Serializable {

  private static final long serialVersionUID = 1L;

  private static String prefsName = "RalnevanWWNativeSdkOrphanedData";

  private Context context;

  public FailedTransactionManager(Context context) {
    this.context = context;
  }

  void clearFailedTransaction(String signedData) {
    Logger.info("BankCreditItem", "clearing data = " + signedData);
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(signedData);
    // commit writes synchronously and returns false on failure; the entry may then remain, and the
    // failure is only logged.
    if (!editor.commit()) {
      Logger.error("BankCreditItem", "Clearing orphanedData failed:" + signedData);
    }
  }

  ArrayList<StoredEntry> loadFailedTransactionList() {

    Logger.info("BankCreditItem", "loadOrphanedDataList");
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    ArrayList<StoredEntry> orphanedDataList = new ArrayList<StoredEntry>();

    for (String sData : prefs.getAll().keySet()) {
      Logger.info("BankCreditItem", "loadOrphanedDataList - got one");
      StoredEntry entry = new StoredEntry();
      entry.signedData = sData;
      entry.signature = prefs.getString(sData, null);

      // An entry counts only when both parts are present; a key whose stored value is null has no
      // signature and is logged as broken instead of returned.
      boolean valid = (entry.signedData != null) && (entry.signature != null);
      boolean empty = (entry.signedData == null) && (entry.signature == null);

      if (valid) {
        Logger.info("BankCreditItem", "loadOrphanedDataList - adding one");
        orphanedDataList.add(entry);
      } else if (empty) {
        Logger.info("BankCreditItem", "Stored orphanedData is blank");
      } else {
        Logger.error("BankCreditItem", "Stored orphanedData is broken:" + entry);
      }
    }
    return orphanedDataList;
  }

  public void storeFailedTransaction(String sData, String signature, IBankAnalyticsManager analytics) {

    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    analytics.reportMobaReceivedTxn();

    // Keyed by the signed data, so storing the same signed data again replaces the earlier
    // signature.
    editor.putString(sData, signature);
    Logger.info("BankCreditItem", "Writing IAB signedData to device");

    if (!editor.commit()) {
      Logger.error("BankCreditItem", "Writing orphanedData failed:" + sData + ":" + signature);
    }
  }

  public static final class StoredEntry {
    public String signedData = null;
    public String signature = null;
  }
}
