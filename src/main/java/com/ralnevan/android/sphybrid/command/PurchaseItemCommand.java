package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.AppConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Responsible for 3 steps: 
 * 1) Create the transaction by sending request to create the transaction
 * 2) Continuation transaction with the server and the ralnevan
 * 3) Close the transaction by notifying the server the status of the transaction 
 */
public class PurchaseItemCommand extends PurchaseCommand {

	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/purchase_item";
	}
	
	@Override
	public String getCreateTransactionURL() {
		return AppConfig.getCreateTransactionURL();
	}
	
	@Override
	public String getCloseTransactionURL() {
		return AppConfig.getCloseTransactionURL();
	}
	
	@Override
	public void notifySuccess(JSONObject json, String transactionID, final Map <String, String> params  ) {
		super.notifySuccess(json, transactionID, params);
		// Parameters are concatenated as given. A missing one appears as the text "null", e.g.
		// "?mekuru=null&mission_id=3&lucky_id=null".
		String url = GameUtil.getRealURL("_gcard_itemshop_result");
		url += "?mekuru=" + params.get("mekuru") 
        		+ "&mission_id=" + params.get("mission_id")
                + "&lucky_id=" + params.get("lucky_id");
		activity.getGameViewController().loadURL(url);
	}
	
}
