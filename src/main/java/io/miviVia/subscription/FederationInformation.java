/*
 * Holds one federation's account data: hashed email addresses, locale, currency-to-address map,
 * endpoint IDs, federation ID, running token-usage totals, a public tag journal and core sensor
 * specs. toJSON writes these under one-letter keys and leaves out empty collections and the
 * default Locale.US instance; fromJSON reads whichever keys are present and leaves the rest at
 * their field defaults, so the two round-trip. Collections are concurrent types so that the add,
 * remove and consume methods can be called from several threads, and most mutators return this for
 * chaining. Two instances are equal when their federation IDs match, whatever the rest of their
 * state.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FederationInformation implements Serializable {
    //JSON tags:
    private static final String LOCALE = "a";
    /**
     * Keys are CurrencyType constant names and values are the payment address for that currency.
     */
    private static final String CURRENCY_MAP = "b"; // CurrencyType to address
    private static final String HASHED_EMAIL_ADDRESSES = "c";
    private static final String ENDPOINT_IDS = "d";
    private static final String FEDERATION_ID = "g";
    private static final String TOKENS_CONSUMED = "h";
    private static final String PUBLIC_TAG_JOURNAL = "i";
    private static final String CORE_SENSORS = "j";

    public final CopyOnWriteArrayList<String> hashedEmailAddresses = new CopyOnWriteArrayList<>();
    public Locale locale = Locale.US;
    public final ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<EndpointID> endpointIDs = new CopyOnWriteArrayList<>();
    public FederationID federationID;
    /**
     * Running totals per token type, grown only through consumeTokens and written out by toJSON.
     */
    public ConcurrentMap<TokenType, Double> tokensConsumed = new ConcurrentHashMap<>();
    public TagJournal publicTagJournal = new TagJournal();
    public CopyOnWriteArrayList<SensorSpec> coreSensors = new CopyOnWriteArrayList<>();

    /**
     * Clears the locale, currency map and endpoint list; the other fields keep their values.
     */
    public void destroy() {
        locale = null;
        currencyTypeToAddressMap.clear();
        endpointIDs.clear();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        if (!hashedEmailAddresses.isEmpty()) {
            JSONArray array = new JSONArray();
            hashedEmailAddresses.forEach(array::put);
            result.put(HASHED_EMAIL_ADDRESSES, array);
        }

        // Compared by reference, so only a locale other than the Locale.US instance is written,
        // and fromJSON falls back to that same default when the key is absent.
        if (locale != Locale.US)
            result.put(LOCALE, locale.toString());

        if (!currencyTypeToAddressMap.isEmpty()) {
            JSONObject json = new JSONObject();
            currencyTypeToAddressMap.forEach((currencyType, address) -> json.put(currencyType.name(), address));
            result.put(CURRENCY_MAP, json);
        }

        if (!endpointIDs.isEmpty()) {
            JSONArray array = new JSONArray();
            endpointIDs.forEach(endpointID -> array.put(endpointID.toString()));
            result.put(ENDPOINT_IDS, array);
        }

        // Written unconditionally, unlike the optional keys, so federationID must be set before
        // serialising.
        result.put(FEDERATION_ID, federationID.toString());

        if (!tokensConsumed.isEmpty()) {
            JSONObject map = new JSONObject();
            tokensConsumed.forEach((tokenType, total) -> map.put(tokenType.name(), total));
            result.put(TOKENS_CONSUMED, map);
        }

        if (!publicTagJournal.isEmpty())
            result.put(PUBLIC_TAG_JOURNAL, publicTagJournal.toJSON());

        if (!coreSensors.isEmpty()) {
            JSONArray array = new JSONArray();
            coreSensors.forEach(sensorSpec -> array.put(sensorSpec.toJSON()));
            result.put(CORE_SENSORS, array);
        }

        return result;
    }

    public static FederationInformation fromJSON(JSONObject json) {
        FederationInformation result = new FederationInformation();

        // Keys not in the switch are skipped, so unrecognised keys in the input are ignored.
        json.keySet().forEach(key -> {
            switch (key) {
                case HASHED_EMAIL_ADDRESSES -> {
                    JSONArray array = json.getJSONArray(key);
                    // addIfAbsent drops repeated addresses in the input array.
                    for (int i = 0; i < array.length(); i++)
                        result.hashedEmailAddresses.addIfAbsent(array.getString(i));
                }
                case LOCALE -> result.locale = Utils.extractLocalFromString(json.getString(key));
                case CURRENCY_MAP -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(currencyType -> {
                        // Each entry has its own try, so an unrecognised currency name skips only
                        // that entry and the rest still load.
                        try {
                            result.currencyTypeToAddressMap.put(CurrencyType.valueOf(currencyType), map.getString(currencyType));
                        } catch (Exception ignore) {
                        }
                    });
                }
                case ENDPOINT_IDS -> {
                    JSONArray array = json.getJSONArray(key);
                    // Uses add rather than addIfAbsent, so duplicate IDs in the array are kept.
                    for (int i = 0; i < array.length(); i++) {
                        EndpointID endpointID = EndpointID.fromString(array.getString(i));
                        result.endpointIDs.add(endpointID);
                    }
                }
                case FEDERATION_ID -> {
                    FederationID federationID = FederationID.fromString(json.getString(key));
                    result.federationID = federationID;
                }
                case TOKENS_CONSUMED -> {
                    JSONObject map = json.getJSONObject(key);
                    // One try covers the whole loop, so the first unrecognised token name or
                    // non-numeric value stops reading, keeping only the entries put before it.
                    try {
                        map.keySet().forEach(tokenName -> result.tokensConsumed.put(TokenType.valueOf(tokenName), map.getDouble(tokenName)));
                    } catch (Exception ignored) {
                    }
                }
                case PUBLIC_TAG_JOURNAL -> result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                case CORE_SENSORS -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++)
                        result.coreSensors.add(SensorSpec.fromJSON(array.getJSONObject(i)));
                }
            }
        });

        return result;
    }

    public FederationInformation addCoreSensor(SensorSpec sensorSpec) {
        // Uses SensorSpec equality, so adding an equal spec a second time leaves the list
        // unchanged.
        coreSensors.addIfAbsent(sensorSpec);
        return this;
    }

    public FederationInformation removeCoreSensor(SensorSpec sensorSpec) {
        coreSensors.remove(sensorSpec);
        return this;
    }

    /**
     * Scans in list order and returns the first spec of the given type, or null when none matches.
     */
    public SensorSpec getCoreSensor(SensorType sensorType) {
        for (SensorSpec sensorSpec : coreSensors) {
            if (sensorSpec.sensorType.equals(sensorType))
                return sensorSpec;
        }
        return null;
    }

    /**
     * Replaces the journal object rather than clearing it, so code holding the old journal keeps
     * its tags.
     */
    public void purgeTagJournal() {
        publicTagJournal = new TagJournal();
    }

    public boolean addPublicTag(Tag tag, long when) {
        return publicTagJournal.addTag(tag, when);
    }

    public boolean deletePublicTag(Tag tag, long when) {
        return publicTagJournal.deleteTag(tag, when);
    }

    public List<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }

    public boolean containsTagOwner(FederationID ownerID) {
        return publicTagJournal.containsTagOwner(ownerID);
    }

    public void consumeTokens(Map<TokenType, Double> tokens) {
        tokens.forEach(this::consumeTokens);
    }

    /**
     * compute updates the total atomically per key: with 5.0 already stored, adding 2.5 stores
     * 7.5; with nothing stored, 2.5 is stored as is.
     */
    public void consumeTokens(TokenType tokenType, double tokens) {
        tokensConsumed.compute(tokenType, (type, currentTotal) -> {
            if (currentTotal == null)
                return tokens;
            else
                return tokens + currentTotal;
        });
    }

    /**
     * True as soon as at least one currency has an address registered.
     */
    public boolean isCanAcceptPayments() {
        return !currencyTypeToAddressMap.isEmpty();
    }

    public FederationInformation addCurrencyType(CurrencyType currencyType, String address) {
        currencyTypeToAddressMap.put(currencyType, address);
        return this;
    }

    public FederationInformation removeCurrencyType(CurrencyType currencyType) {
        currencyTypeToAddressMap.remove(currencyType);
        return this;
    }

    /**
     * Returns the live map, so changes through it affect this object and its serialised form.
     */
    public ConcurrentMap<CurrencyType, String> getCurrencyTypeToAddressMap() {
        return currencyTypeToAddressMap;
    }

    /**
     * Keeps the same map instance and copies the new contents into it, and only when they differ
     * from the current ones.
     */
    public FederationInformation setCurrencyTypeToAddressMap(ConcurrentMap<CurrencyType, String> map) {
        if (!Objects.equals(currencyTypeToAddressMap, map)) {
            currencyTypeToAddressMap.clear();
            currencyTypeToAddressMap.putAll(map);
        }
        return this;
    }

    public FederationInformation addAllAbsentHashedEmailAddresses(Collection<String> hashedEmailAddresses) {
        this.hashedEmailAddresses.addAllAbsent(hashedEmailAddresses);
        return this;
    }

    /**
     * Returns the live list, not a copy.
     */
    public CopyOnWriteArrayList<String> getHashedEmailAddresses() {
        return hashedEmailAddresses;
    }

    public FederationInformation setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public FederationInformation addEndpointID(EndpointID endpointID) {
        endpointIDs.addIfAbsent(endpointID);
        return this;
    }

    public FederationInformation removeEndpointID(EndpointID endpointID) {
        endpointIDs.remove(endpointID);
        return this;
    }

    public FederationInformation setFederationID(FederationID federationID) {
        this.federationID = federationID;
        return this;
    }

    public FederationID getFederationID() {
        return federationID;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FederationInformation that = (FederationInformation) o;
        return federationID.equals(that.federationID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(federationID);
    }
}
