/*
 * Mutable holder for a catalogue item's id, name, price, description and image URL, with plain
 * getters and setters. The strings start empty and the price at 0, so an item that was never
 * filled in returns no nulls unless a setter was passed one.
 */
package com.ralnevan.android.bank;

/**
 * A catalogue item of the older public API. It mirrors
 * {@link com.ralnevan.global.android.bank.ItemData}.
 */
@Deprecated
public final class ItemData {
    private String id = "";

    private String name = "";

    /**
     * The price in virtual currency.
     */
    private int price = 0;

    private String description = "";

    private String imageUrl = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    /**
     * No range check: any int, including a negative one, is stored as given.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
