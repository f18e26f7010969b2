/*
 * Tracks what is known about one endpoint and serialises it to a JSONObject with single-letter
 * keys: its Signet, the hop it is reached through, connection count, accumulated online time, API
 * version and hashed email addresses. setNextHopID drives the session bookkeeping. A non-null hop
 * that differs from the current one opens a new session, and null closes it. toJSON folds the open
 * session's time into totalTimeOnline before writing. nextHopID and startTime are not written, so
 * fromJSON returns an object that is disconnected with no open session.
 */
package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * {@link EndpointInformation} is used to manage information for {@link EndpointID} in MiviVia Core.
 */
public final class EndpointInformation implements Serializable {
  /**
   * fromJSON matches on these same constants, so they must stay stable across writes and reads.
   */
  private static final String SIGNET = "a";
  private static final String LAST_CONNECTED = "b";
  private static final String TOTAL_CONNECTIONS = "c";
  private static final String TOTAL_TIME_ONLINE = "d";

  private static final String API_VERSION = "f";
  private static final String HASHED_EMAIL_ADDRESSES = "g";

  /**
   * Non-null means connected. setNextHopID updates the session counters when this changes, while
   * destroy clears it without adding the session's time.
   */
  public EndpointID nextHopID;
  public Signet signet;
  public long lastConnected;
  public long totalConnections;
  /**
   * Start of the open session in milliseconds, or 0 when none is open. setNextHopID and toJSON
   * read and advance it.
   */
  public long startTime;
  public long totalTimeOnline;
  public long apiVersion;
  /**
   * Entries are kept unique by addIfAbsent and addAllAbsent, and the copy-on-write list lets
   * iteration run alongside additions.
   */
  public final CopyOnWriteArrayList<String> hashedEmailAddresses = new CopyOnWriteArrayList<>();

  public void destroy() {
    signet = null;
    nextHopID = null;
  }

  public EndpointInformation() {
    lastConnected=MiviVia.getSystemCurrentTimeMillis();
  }

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();

    // bring the online time up to date while connected
    if (nextHopID!=null) {
      // For example, with startTime 1000 and now 1600, 600 is added and startTime moves to 1600,
      // so a later call does not count that interval again.
      long now = MiviVia.getSystemCurrentTimeMillis();
      totalTimeOnline+=(now-startTime);
      startTime=now;
    }

    if (signet!=null) {
      result.put(SIGNET, signet.toJSON());
    }
    result.put(LAST_CONNECTED, lastConnected);
    // Zero values are left out. fromJSON then leaves the field at 0, so the value reads back
    // unchanged.
    if (totalConnections>0) {
      result.put(TOTAL_CONNECTIONS, totalConnections);
    }
    if (totalTimeOnline>0) {
      result.put(TOTAL_TIME_ONLINE, totalTimeOnline);
    }
    if (apiVersion>0) {
      result.put(API_VERSION, apiVersion);
    }
    if (!hashedEmailAddresses.isEmpty()) {
      JSONArray array = new JSONArray();
      hashedEmailAddresses.forEach(array::put);
      result.put(HASHED_EMAIL_ADDRESSES, array);
    }
    return result;
  }

  public static EndpointInformation fromJSON(JSONObject json) {
    // The constructor sets lastConnected to the current time, which is kept only when the JSON has
    // no LAST_CONNECTED key.
    EndpointInformation result = new EndpointInformation();
    json.keySet().forEach(key -> {
      switch (key) {

        case HASHED_EMAIL_ADDRESSES:
          JSONArray array = json.getJSONArray(key);
          for (int i = 0; i<array.length(); i++) {
            result.hashedEmailAddresses.addIfAbsent(array.getString(i));
          }
          break;
        case SIGNET:
          result.signet=Signet.fromJSON(json.getJSONObject(key));
          break;
        case LAST_CONNECTED:
          result.lastConnected=json.getLong(key);
          break;
        case TOTAL_CONNECTIONS:
          result.totalConnections=json.getLong(key);
          break;
        case TOTAL_TIME_ONLINE:
          result.totalTimeOnline=json.getLong(key);
          break;
        case API_VERSION:
          result.apiVersion=json.getLong(key);
          break;
      }
    });
    return result;
  }

  public EndpointInformation touch() {
    lastConnected=MiviVia.getSystemCurrentTimeMillis();
    return this;
  }

  public boolean isDiscoverable(long discoverableGraceTime) {
    // True only when the last connection is strictly later than the cut-off. isGracePeriodExpired
    // is the strict opposite, so both return false when the two times are equal.
    return (discoverableGraceTime<lastConnected);
  }

  public EndpointInformation setNextHopID(EndpointID nextHopID) {
    // With hop A and startTime 1000, switching to hop B at 1500 adds one connection and 500 ms
    // online, and restarts the session at 1500. Passing null at 2000 adds another 500 and sets
    // startTime to 0. Passing A again while already on A changes no counter.
    long now = MiviVia.getSystemCurrentTimeMillis();
    if (nextHopID!=null) {
      if (!Objects.equals(this.nextHopID, nextHopID)) {
        totalConnections++;
        if (startTime>0) {
          totalTimeOnline+=(now-startTime);
        }
        startTime=now;
      }
    } else if (startTime>0) {
      totalTimeOnline+=(now-startTime);
      startTime=0;
    }
    this.nextHopID=nextHopID;
    return this;
  }

  public boolean isConnected() {
    return (nextHopID!=null);
  }

  public EndpointInformation setSignet(Signet signet) {
    this.signet=signet;
    return this;
  }

  public EndpointID getNextHopID() {
    return nextHopID;
  }

  public Signet getSignet() {
    return signet;
  }

  public FederationID getFederationID() {
    return (signet!=null)?signet.getFederationID():null;
  }

  public EndpointInformation setLastConnected(long when) {
    lastConnected=when;
    return this;
  }

  public EndpointInformation setTotalConnections(long total) {
    totalConnections=total;
    return this;
  }

  public EndpointInformation setStartTime(long time) {
    startTime=time;
    return this;
  }

  public EndpointInformation setTotalOnline(long total) {
    totalTimeOnline=total;
    return this;
  }

  public EndpointInformation setApiVersion(long apiVersion) {
    this.apiVersion=apiVersion;
    return this;
  }

  public EndpointInformation addAllAbsentHashedEmailAddresses(Collection<String> hashedEmailAddresses) {
    this.hashedEmailAddresses.addAllAbsent(hashedEmailAddresses);
    return this;
  }

  public boolean isGracePeriodExpired(long graceTime) {
    return (graceTime>lastConnected);
  }

  @Override
  public String toString() {
    if (nextHopID!=null) {
      return toJSON().toString(0)+" VIA "+nextHopID;
    } else {
      return toJSON().toString(0);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this==o) {
      return true;
    }
    if (o==null||getClass()!=o.getClass()) {
      return false;
    }
    EndpointInformation that = (EndpointInformation) o;
    // Compares by Signet only when both objects have one. Otherwise only the same instance is
    // equal.
    if (this.signet!=null&&that.signet!=null) {
      return this.signet.equals(that.signet);
    } else {
      return super.equals(o);
    }
  }

  @Override
  public int hashCode() {
    if (this.signet!=null) {
      return this.signet.hashCode();
    } else {
      return super.hashCode();
    }
  }
}
