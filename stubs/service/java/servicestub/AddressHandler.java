/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). Address look-up
 * from addresses.json: LongAddressSearch (by postcode) and SearchByTempId (the chosen address
 * with its UPRN).
 */
package servicestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

final class AddressHandler {

    private final DataStore data;

    AddressHandler(DataStore data) {
        this.data = data;
    }

    private static String postcodeKey(String postcode) {
        return postcode.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /**
     * LongAddressSearch: PostCode (any case and spacing), Request {Selection, Security}. Each
     * match carries a tempID and an empty uPRN. No match is refused; the refusal's errorMessage
     * makes the app's "error" check report "address not found".
     */
    JsonElement longAddressSearch(Call call) {
        String postcode = call.requiredStr("PostCode");
        String key = postcodeKey(postcode);
        JsonArray found = new JsonArray();
        for (JsonObject a : data.addresses) {
            if (postcodeKey(Call.text(a, "postCode")).equals(key)) {
                JsonObject out = copyAddress(a);
                out.addProperty("uPRN", "");
                found.add(out);
            }
        }
        if (found.isEmpty()) {
            throw new Call.Refusal("No addresses found for postcode " + postcode.trim().toUpperCase(Locale.ROOT));
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("address", found);
        return r;
    }

    /** SearchByTempId: temporaryID ('<tempID>'); reply addresses[0] with its uPRN. */
    JsonElement searchByTempId(Call call) {
        String tempId = call.requiredStr("temporaryID");
        for (JsonObject a : data.addresses) {
            if (Call.text(a, "tempID").equalsIgnoreCase(tempId.trim())) {
                JsonArray list = new JsonArray();
                list.add(copyAddress(a));
                JsonObject r = new JsonObject();
                r.addProperty("success", true);
                r.add("addresses", list);
                return r;
            }
        }
        throw new Call.Refusal("No address with temporary id " + tempId);
    }

    private static JsonObject copyAddress(JsonObject a) {
        JsonObject out = new JsonObject();
        for (String key : new String[] {"addressLine1", "addressLine2", "addressLine3", "city", "postCode", "uPRN", "tempID"}) {
            out.addProperty(key, Call.text(a, key));
        }
        return out;
    }
}
