/*
 * Hosts one debit transaction shard. Without a "transactionId" extra it builds a create shard from
 * the "item" and "comment" extras; otherwise it builds a continue shard for that id. The shard
 * becomes the life-cycle listener and is advanced at once if the user is logged in, or else
 * registered as a start listener. Its completion callback finishes the activity on the UI thread.
 */
package com.ralnevan.global.android.bank;

import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ui.ShardHostActivity;

public class DebitTransactionActivity extends ShardHostActivity {
  /**
   * The ordinals of these values are sent as the "result" extra of the broadcasts, so reordering
   * them changes the numbers receivers see.
   */
  public enum Result { ERROR, CANCEL, OK };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    String transactionId = this.getIntent().getStringExtra("transactionId");

    DebitTransactionShard.TransactionCallback callback = new DebitTransactionShard.TransactionCallback() {
      @Override
      public void onComplete(DebitTransactionShard s) {
        DebitTransactionActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() { DebitTransactionActivity.this.finish(); }
        });
      }
    };

    if (transactionId == null) {
      BillingItem item = (BillingItem) this.getIntent().getSerializableExtra("item");
      String comment = this.getIntent().getStringExtra("comment");
      this.setLifeCycleListener(new DebitCreateTransactionShard(this, item, comment, Debit.getAnalytics(), callback));
      if(Ralnevan.__private.isLoggedIn()) {
        ((DebitCreateTransactionShard)this.getLifeCycleListener()).advance();
      } else {
        Ralnevan.__private.addStartListener(this.getLifeCycleListener());
      }
    } else {
      this.setLifeCycleListener(new DebitContinueTransactionShard(this, transactionId, Debit.getAnalytics(), callback));
      if(Ralnevan.__private.isLoggedIn()) {
        ((DebitContinueTransactionShard)this.getLifeCycleListener()).advance();
      } else {
        Ralnevan.__private.addStartListener(this.getLifeCycleListener());
      }
    }
    super.onCreate(savedInstanceState);
  }
}
