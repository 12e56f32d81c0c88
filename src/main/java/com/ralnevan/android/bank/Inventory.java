/*
 * Deprecated wrapper that forwards item lookups to the global bank Inventory and translates its
 * callbacks: each result or error is copied into this package's ItemData or Error type before the
 * caller's listener receives it.
 */
package com.ralnevan.android.bank;

/**
 * <p>
 * This class describes the interface for accessing the inventory service.
 * </p>
 */
@Deprecated
public final class Inventory {

    @Deprecated
    public interface OnGetItemComplete {
        void onSuccess(ItemData item);

        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Get the item data for the specified item id.
     *
     * @param itemId
     * @param onComplete
     */
    public static void getItem(final String itemId, final OnGetItemComplete onComplete) {
        // onComplete is not checked here, so it must be non-null by the time either delegate
        // callback runs.
        com.ralnevan.global.android.bank.Inventory.getItem(itemId,
                new com.ralnevan.global.android.bank.Inventory.OnGetItemComplete() {
                    @Override
                    public void onSuccess(com.ralnevan.global.android.bank.ItemData itemData) {
                        // Copies id, description, image URL, name and price one by one into a new
                        // object of this package's type.
                        ItemData newItemData = new ItemData();
                        newItemData.setId(itemData.getId());
                        newItemData.setDescription(itemData.getDescription());
                        newItemData.setImageUrl(itemData.getImageUrl());
                        newItemData.setName(itemData.getName());
                        newItemData.setPrice(itemData.getPrice());
                        onComplete.onSuccess(newItemData);
                    }

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        // Only the code and description carry over into the public Error type.
                        com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());

                        onComplete.onError(newError);
                    }
                });
    }
}
