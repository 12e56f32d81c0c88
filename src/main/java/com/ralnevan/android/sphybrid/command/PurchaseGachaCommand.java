/*
 * Gacha variant of the purchase flow: it sends the command's token parameter with the close
 * request. After the close succeeds, it loads the page named by the response's next field.
 */
package com.ralnevan.android.sphybrid.command;

import com.loopj.android.http.RequestParams;
import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.AppConfig;

import java.util.Map;

import org.json.JSONObject;

public class PurchaseGachaCommand extends PurchaseCommand {
	
	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/purchase_gacha";
	}

	@Override
	protected void addCloseTransactionParams(RequestParams par, Map<String, String> params) {
		super.addCloseTransactionParams(par, params);
		par.put("token", params.get("token"));	
	}

	@Override
	public void notifySuccess(JSONObject json, String transactionID, final Map <String, String> params  ) {
		// super dismisses the progress dialog before navigating. A missing next field passes an
		// empty string to getRealURL.
		super.notifySuccess(json, transactionID, params);
		
		activity.getGameViewController().loadURL(GameUtil.getRealURL(json.optString("next")));

	}
	
	@Override
	public String getCreateTransactionURL() {
		return AppConfig.getCreateTransactionURLForGacha();
	}
	
	@Override
	public String getCloseTransactionURL() {
		return AppConfig.getCloseTransactionURLForGacha();
	}
}
