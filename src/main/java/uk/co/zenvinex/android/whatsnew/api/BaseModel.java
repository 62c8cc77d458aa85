package uk.co.zenvinex.android.whatsnew.api;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Class representing a standard model that we can sync with the API
 * Abstract to force sub-classing
 */
public abstract class BaseModel {
    //Our tag for logging
    private static final String TAG = BaseModel.class.getSimpleName();
    //A date format that represents a date from API/cache
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    //Defines the name of the object, only used for debugging or initial JSON:api import
    @SuppressWarnings("SameReturnValue")
    public String getModelName() {
        // Subclasses must override this. The name wraps the network payload and keys the
        // getJsonApiMap result.
        throw new RuntimeException("The modelName property should be overriden by the subclass.");
    }

    //Defines the list of fields to save when synchronising with the API
    @SuppressWarnings("SameReturnValue")
    public String[] getParameterNames() {
        // Subclasses must override this. Every name listed is sent in network payloads, as null
        // when unset.
        throw new RuntimeException("The parameterNames property should be overriden by the subclass.");
    }

    //Allows the objects to provide a filter on network/cache fields. The default
    //filter provides the values created_at and updated_at in network_out mode.
    @SuppressWarnings("SameReturnValue")
    public TargetParameters getFieldFilter() {
        // Lists the fields to drop for each target; created_at and updated_at are never sent out
        // to the network.
        TargetParameters filter = new TargetParameters();
        filter.add("created_at", TargetParameters.Target.NETWORK_OUT);
        filter.add("updated_at", TargetParameters.Target.NETWORK_OUT);
        return filter;
    }

    //A private method to build JSON from the attributes underlying data store. Can be used
    //with either NETWORK_OUT or CACHE to create valid JSON.
    private JSONObject toJson(TargetParameters.Target target) {
        //Wrap all of this with a try/catch, rethrowing anything that fails
        try {
            //Setup the JSON object
            JSONObject json = new JSONObject();
            //Go through all of the attributes which we wish to store, by desired filter
            Map<String, Object> filteredAttributes = filterFields(this.attributes, target);
            for (String key : filteredAttributes.keySet()) {
                //Get the value
                Object value = filteredAttributes.get(key);
                // A null value stops the export. putAttribute never stores null, so only a map
                // with null values passed to setAttributes can trigger this.
                if (value == null) {
                    throw new NullPointerException();
                }
                //Put the attribute into the storage
                json.put(key, value);
            }
            //If we are targeting the netowrk, then we will need to add any NSNull values for missing fields
            if (target == TargetParameters.Target.NETWORK_OUT) {
                //Fill in any parameters that are missing
                for (String param : this.getParameterNames()) {
                    // Filling runs after filtering, so a filtered field that is also in
                    // parameterNames comes back as null. For example, names {"title","body"} with
                    // only title set give {modelName: {"title": ..., "body": null}}.
                    if (!json.has(param)) {
                        json.put(param, JSONObject.NULL);
                    }
                }
                //Build the full data object required by json:api
                JSONObject jsonBody = new JSONObject();
                jsonBody.put(getModelName(), json);
                //Return the payload
                return jsonBody;
            }
            //Return the JSON data
            return json;
        } catch(Throwable e) {
            // A checked JSONException passes through unwrapped and undeclared.
            throw sneakyThrow(e);
        }
    }

    //Helper method for filtering the attributes
    private Map<String, Object> filterFields(Map<String, ?> data, TargetParameters.Target target) {
        // This works on a copy, so the source map is never changed.
        Map<String, Object> filteredAttrs = MapsKt.toMutableMap(data);
        //Filter all of the fields, creating strings in an array which contain the names of the
        //fields to remove.
        for (String field : getFieldFilter().getParameters(target)) {
            filteredAttrs.remove(field);
        }
        return filteredAttrs;
    }

    //Keep all of the attributes in this map
    private Map<String, Object> attributes = new LinkedHashMap<>();

    //Define a helper method for putting an attribute into the storage
    protected final void putAttribute(String key, Object value) {
        //If the value does exist then we just need to assign, else check the key is present
        if (value != null) {
            //Finally add the attribute to the storage
            this.attributes.put(key, value);
        } else {
            //Eliminate the key from our store since we no longer need it
            if (this.attributes.containsKey(key)) {
                // Storing null removes the key, which keeps the map free of null values.
                this.attributes.remove(key);
            }
        }
    }

    //Set all fields on the object
    public void setAttributes(Map<String, Object> data, TargetParameters.Target fromTarget) {
        // This replaces the whole store rather than merging, and fields filtered for fromTarget
        // are dropped.
        this.attributes = MapsKt.toMutableMap(filterFields(data, fromTarget));
    }

    // Set all fields on the object from a JSON object
    public void setAttributesFromJson(JSONObject jsonObject, TargetParameters.Target fromTarget) {
        try {
            //Setup the storage for the attributes into a map, the source JSON is un-ordered
            Map<String, Object> attributes = new LinkedHashMap<>();
            //Go through all of the keys and add them into the map
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                // JSON nulls arrive as JSONObject.NULL, not Java null, so they survive into the
                // attributes and are exported as null again.
                Object value = jsonObject.get(key);
                //Assign into the map and then finally to the attributes
                attributes.put(key, value);
            }
            //Set the attributes via the method above
            setAttributes(attributes, fromTarget);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    //Export the JSON to send over the network
    public final JSONObject getNetworkJson() {
        return toJson(TargetParameters.Target.NETWORK_OUT);
    }

    //Export the cache JSON, but don't put it over the network
    public final JSONObject getCacheJson() {
        return toJson(TargetParameters.Target.CACHE);
    }

    //Return the attributes that are set in this class
    public final Map<String, Object> getAttributes() {
        // This is the live map, not a copy; changes made through it alter the model.
        return this.attributes;
    }

    //Get the fields as a JSON API compliant map
    @SuppressWarnings("unchecked")
    public final Map<String, Map<String, Object>> getJsonApiMap() {
        Map<String, Object> data = new LinkedHashMap<>();
        //Add the attributes
        String[] params = getParameterNames();
        //Fill in any missing parameters
        for (String param : params) {
            //Add the parameter
            if (!this.attributes.keySet().contains(param)) {
                // Unlike toJson, filtering happens after the nulls are filled in, so filtered
                // fields never appear here.
                data.put(param, JSONObject.NULL);
            }
        }
        for (String key : this.attributes.keySet()) {
            //Only take the copy if it is valid
            Object attr = this.attributes.get(key);
            if (attr == null) {
                throw new NullPointerException();
            }
            //Add the parameter
            data.put(key, attr);
        }
        //Construct our body according to JSON API specification, NB: we filter according to network_out
        return MapsKt.mapOf(new Pair[]{TuplesKt.to(getModelName(), filterFields(data, TargetParameters.Target.NETWORK_OUT))});
    }

    //Convert the created date into java's Date object
    public final Date getCreatedAt() {
        // Returns null if created_at is absent or not a String; an unparseable string throws
        // ParseException unchecked. The pattern takes the trailing Z as a literal, and the format
        // reads the time in UTC.
        try {
            Object date = this.attributes.get("created_at");
            String dateStr = (date instanceof String) ? (String) date : null;
            //Return the date if we can
            return (dateStr != null) ? DATE_FORMAT.parse(dateStr) : null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    //Rethrows any exception without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is erased at runtime, so any checked exception is thrown unchanged.
        // The return type only lets callers write "throw sneakyThrow(e)"; this never returns.
        throw (T) thrown;
    }
}
