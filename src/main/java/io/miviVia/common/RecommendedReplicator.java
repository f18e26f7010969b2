/*
 * Describes a recommended replicator: its Signet, a minimum API version per SoftwareDistribution
 * with a default for unlisted ones, and the local endpoint's Signet captured at construction.
 * toJSON writes these under short fixed keys. fromJSON reads them back field by field and ignores
 * unknown keys and unknown distribution names. equals and hashCode compare all four fields.
 */
package io.miviVia.common;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Recommended Replicator (Signet) with the minimum API versions per software distribution.
 */
public final class RecommendedReplicator {

    /**
     * toJSON and fromJSON share these key strings, so both must keep using the same values.
     */
    private static final String SIGNET="1";
    private static final String DEFAULT_MINIMUM_API_VERSION="2";
    private static final String MINIMUM_API_VERSIONS="3";
    private static final String CORE_SIGNET="4";

    public Signet signet;
    public long defaultMinimumAPIVersion;
    public HashMap<SoftwareDistribution,Long> minimumAPIVersions=new HashMap<>();
    public Signet coreSignet;

    /**
     * Used only by fromJSON, which fills fields as their keys appear; an absent key leaves its
     * field null, 0 or the empty map.
     */
    private RecommendedReplicator(){

    }

    /**
     * Copies the map, then sets the default to the smallest listed version: {iOSApple=5,
     * desktopLinux=3} gives 3, and an empty map leaves Long.MAX_VALUE. coreSignet is read from
     * EndpointFactory.getMyEndpoint() at this moment.
     */
    public RecommendedReplicator(Signet signet,Map<SoftwareDistribution,Long> minimumAPIVersions){
        this.signet = signet;
        this.minimumAPIVersions =new HashMap<>(minimumAPIVersions);

        this.defaultMinimumAPIVersion =Long.MAX_VALUE;
        for (SoftwareDistribution softwareDistribution:this.minimumAPIVersions.keySet()){
            long minimumAPIVersion=this.minimumAPIVersions.get(softwareDistribution);
            if (minimumAPIVersion <this.defaultMinimumAPIVersion){
                this.defaultMinimumAPIVersion =minimumAPIVersion;
            }
        }
        coreSignet= EndpointFactory.getMyEndpoint().getSignet();
    }

    /**
     * Calls toJSON on both signets, so signet and coreSignet must be set; distributions are keyed
     * by enum name.
     */
    public JSONObject toJSON(){
        JSONObject result=new JSONObject();
        result.put(SIGNET,signet.toJSON());
        result.put(DEFAULT_MINIMUM_API_VERSION, defaultMinimumAPIVersion);

        JSONObject minAPIVersions=new JSONObject();
        minimumAPIVersions.forEach((softwareDistribution,version)->{
            minAPIVersions.put(softwareDistribution.name(),version);
        });
        result.put(MINIMUM_API_VERSIONS,minAPIVersions);

        result.put(CORE_SIGNET,coreSignet.toJSON());
        return result;
    }
    public static RecommendedReplicator fromJSON(JSONObject jsonObject){
        RecommendedReplicator result=new RecommendedReplicator();
        jsonObject.keySet().forEach(key->{
            switch(key){
                case SIGNET:
                    result.signet =Signet.fromJSON(jsonObject.getJSONObject(key));
                    break;
                case CORE_SIGNET:
                    result.coreSignet =Signet.fromJSON(jsonObject.getJSONObject(key));
                    break;
                case DEFAULT_MINIMUM_API_VERSION:
                    // The stored default is taken as is and is not recomputed from the version
                    // map.
                    result.defaultMinimumAPIVersion =jsonObject.getLong(key);
                    break;
                case MINIMUM_API_VERSIONS:
                    JSONObject versions=jsonObject.getJSONObject(key);
                    versions.keySet().forEach(softwareDistributionName->{
                        try{
                            // valueOf throws for a name this enum lacks; the catch skips only that
                            // entry, so the remaining versions still load.
                            SoftwareDistribution softwareDistribution=SoftwareDistribution.valueOf(softwareDistributionName);
                            result.minimumAPIVersions.put(softwareDistribution,versions.getLong(softwareDistributionName));
                        } catch (Exception e){
                            // unknown distributions are skipped
                        }
                    });
                    break;
                default:
                    // drop
                    break;
            }
        });
        return result;
    }
    public Signet getSignet() {
        return signet;
    }
    public long getDefaultMinimumAPIVersion() {
        return defaultMinimumAPIVersion;
    }
    /**
     * Falls back to the default for any distribution with no listed version.
     */
    public long getMinimumAPIVersion(SoftwareDistribution softwareDistribution) {
        return minimumAPIVersions.getOrDefault(softwareDistribution,defaultMinimumAPIVersion);
    }

    public Signet getCoreSignet() {
        return coreSignet;
    }

    @Override
    public String toString(){
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecommendedReplicator that = (RecommendedReplicator) o;
        return defaultMinimumAPIVersion == that.defaultMinimumAPIVersion &&
                Objects.equals(signet, that.signet) &&
                Objects.equals(minimumAPIVersions, that.minimumAPIVersions) &&
                Objects.equals(coreSignet, that.coreSignet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signet, defaultMinimumAPIVersion, minimumAPIVersions, coreSignet);
    }

}
