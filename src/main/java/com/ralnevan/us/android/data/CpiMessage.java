package com.ralnevan.us.android.data;

import org.json.JSONObject;

/**
 * A "cost per install" message from the platform: an offer to install another game, or the
 * notice that an installed offer was redeemed. It carries the ids the display/click/dismiss pings
 * send, the game to open, the button labels and whether it is shown even when the display ping
 * fails.
 */
public class CpiMessage extends Message
{
  private static final String CPI_ID = "cpi_id";
  private static final String OFFER_ID = "offer_id";
  private static final String GAME_ID = "game_id";
  private static final String POSITIVE_BUTTON_TEXT = "positive_button_text";
  private static final String NEGATIVE_BUTTON_TEXT = "negative_button_text";
  private static final String FORCE_DISPLAY = "force_display";

  private final String cpiId;
  private final String offerId;
  private final String gameId;
  private final String positiveButtonText;
  private final String negativeButtonText;

  /**
   * Shows the message even when its display ping fails.
   */
  public final boolean forceDisplay;

  public CpiMessage(String title, String text, String cpiId, String offerId, String gameId,
      String positiveButtonText, String negativeButtonText, boolean forceDisplay)
  {
    super(title, text);
    this.cpiId = cpiId;
    this.offerId = offerId;
    this.gameId = gameId;
    this.positiveButtonText = positiveButtonText;
    this.negativeButtonText = negativeButtonText;
    this.forceDisplay = forceDisplay;
  }

  /**
   * @param data the "data" object of a "com.ralnevan.cpi.offer" or "com.ralnevan.cpi.redeem"
   *     update
   */
  public static CpiMessage fromJSON(JSONObject data)
  {
    return new CpiMessage(data.optString(TITLE), data.optString(TEXT), data.optString(CPI_ID),
        data.optString(OFFER_ID), data.optString(GAME_ID), data.optString(POSITIVE_BUTTON_TEXT),
        data.optString(NEGATIVE_BUTTON_TEXT), data.optBoolean(FORCE_DISPLAY));
  }

  public String getCpiId()
  {
    return cpiId;
  }

  public String getOfferId()
  {
    return offerId;
  }

  public String getGameId()
  {
    return gameId;
  }

  public String getPositiveButtonText()
  {
    return positiveButtonText;
  }

  public String getNegativeButtonText()
  {
    return negativeButtonText;
  }

  @Override
  public String toString()
  {
    return super.toString() + "[cpiId=" + cpiId + ", offerId=" + offerId + ", gameId=" + gameId
        + ", forceDisplay=" + forceDisplay + "]";
  }
}
