/*
 * Request payload that adds a string-to-boolean map, serialized by Gson under the JSON key
 * "concludes", to the fields built by the base payload from a Context. The map stays null until
 * setConcludes is called.
 */
package com.ralrolio.sdk.audience;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.ralrolio.sdk.network.KATRequestPayload;

import java.util.HashMap;

public class KATRequestConcludePayload extends KATRequestPayload {

    @SerializedName("concludes")
    private HashMap<String, Boolean> concludes;

    public KATRequestConcludePayload(Context mContext) {
        super(mContext);
    }

    public HashMap<String, Boolean> getConcludes() {
        return concludes;
    }

    public void setConcludes(HashMap<String, Boolean> concludes) {
        this.concludes = concludes;
    }
}
