package com.ixlalio.sdk.offerwall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about the offer that was shown to the user.
 */
public class OfferWallItemStatus {

    /**
     * Starts at 0 for a new item, is read from "jumps" for a stored one, and is raised only by
     * jump.
     */
    private int mJumpsCount = 0;
    private String mStoreId;
    private String mTransactionId;
    private String mUserId;
    private OfferWallItemStatusType mStatus;


    /**
     * Creates new status item.
     *
     * @param transactionId The transaction id.
     */
    public OfferWallItemStatus(final String transactionId, String userId) {
        mTransactionId = transactionId;
        mUserId = userId;
        // A new item always starts as Started; its store id stays null until setStoreId.
        setStatus(OfferWallItemStatusType.Started);
    }

    /**
     * Creates new status item from JSON;
     */
    public OfferWallItemStatus(JSONObject json) throws JSONException {
        // store_id and user_id may be missing, since toJSON leaves out a null value. The other
        // three keys are required, and getString or getInt throw JSONException when one is
        // missing. An unknown status string becomes Error rather than failing.
        mTransactionId = json.getString("transaction_id");
        mStoreId = json.optString("store_id", null);
        mJumpsCount = json.getInt("jumps");
        mUserId = json.optString("user_id", null);
        mStatus = OfferWallItemStatusType.parse(json.getString("status"));
    }

    /**
     * Adds 1 to the jumps value.
     */
    public void jump() {
        ++mJumpsCount;
    }

    /**
     * @return Number of jumps during offer processing.
     */
    public int getJumpsCount() {
        return mJumpsCount;
    }

    /**
     * @return Transaction id.
     */
    public String getTransactionId() {
        return mTransactionId;
    }

    /**
     * @return Status of status.
     */
    public OfferWallItemStatusType getStatus() {
        return mStatus;
    }

    /**
     * Sets the status of the item.
     *
     * @param status Status of the item.
     */
    public void setStatus(OfferWallItemStatusType status) {
        mStatus = status;
    }

    /**
     * @return Id of the store
     */
    public String getStoreId() {
        return mStoreId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Sets the store id.
     *
     * @param storeId Id of the store.
     */
    public void setStoreId(String storeId) {
        mStoreId = storeId;
    }

    /**
     * @return JSON representation of the status.
     */
    public JSONObject toJSON() throws JSONException {
        // Keys mirror the JSON constructor. The status is written as its short value, e.g. "start"
        // for Started.
        return new JSONObject()
                .put("transaction_id", mTransactionId)
                .put("store_id", mStoreId)
                .put("jumps", mJumpsCount)
                .put("status", mStatus.toString())
                .put("user_id", mUserId);
    }
}
