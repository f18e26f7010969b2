/*
 * Carries an endpoint's federation and endpoint IDs, alias, encoded public key, network addresses,
 * base port and application type, and converts them to and from a compact JSON form with
 * one-letter keys. toJSON and toByteArray write only fields that differ from their defaults.
 * fromJSON and fromByteArray rebuild a Signet key by key, so a missing key leaves the field's
 * default in place. Each setter returns true only when the value actually changed. equals and
 * hashCode use the endpoint ID alone, while isDifferent compares every field.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.subscription.ApplicationType;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Signet implements Serializable
  {
  private static final Logger LOG = Logger.getLogger(Signet.class.getSimpleName());
  /**
   * Single-letter JSON keys shared by toJSON and fromJSON; renaming one stops fromJSON from
   * reading signets written with the previous letter.
   */
  private static final String NETWORK_ADDRESSES = "a";
  public static final String PUBLIC_KEY = "b";
  private static final String ALIAS = "c";
  private static final String ENDPOINT_ID = "d";
  private static final String FEDERATION_ID = "e";
  private static final String BASE_PORT = "f";
  private static final String APPLICATION_TYPE = "g";
  private Long alias;
  private byte[] publicKey;
  /**
   * Default port; toJSON omits the port when it equals this value, so the literal checked in
   * toJSON must match this initializer.
   */
  private int basePort = 42420;
  private final LinkedList<InetAddress> networkAddresses = new LinkedList<>();
  protected EndpointID endpointID;
  protected FederationID federationID;
  /**
   * Taken from MiviVia.getApplicationType() at construction, so a signet rebuilt by fromJSON
   * without key g gets that type rather than unknown.
   */
  private ApplicationType applicationType = MiviVia.getApplicationType();
  /**
   * Used only by fromJSON, which then fills fields from whichever keys are present.
   */
  private Signet()
    {
    }
  public Signet(FederationID federationID, EndpointID endpointID)
    {
    this.federationID = federationID;
    this.endpointID = endpointID;
    }
  /**
   * The address list is a new list holding the same elements, while the public key array reference
   * is shared with the copy.
   */
  public Signet createCopy()
    {
    Signet result = new Signet(federationID, endpointID);
    result.alias = alias;
    result.publicKey = publicKey;
    result.networkAddresses.addAll(networkAddresses);
    result.applicationType = applicationType;
    result.basePort = basePort;
    return result;
    }
  /**
   * Example: alias 7, port 42420 and type unknown with no IDs gives just c:7; setting the port to
   * 5000 adds f:5000.
   */
  public JSONObject toJSON()
    //----------------------
    {
    JSONObject result = new JSONObject();
    if(alias != null)
      result.put(ALIAS, alias);
    if(publicKey != null)
      result.put(PUBLIC_KEY, Base64.getEncoder().encodeToString(publicKey));
    if(!networkAddresses.isEmpty())
      {
      JSONArray array = new JSONArray();
      networkAddresses.forEach((address) ->
        {
        // Each address is stored as Base64 of its raw bytes, 4 bytes for IPv4 or 16 for IPv6.
        array.put(Base64.getEncoder().encodeToString(address.getAddress()));
        });
      result.put(NETWORK_ADDRESSES, array);
      }
    if(endpointID != null)
      result.put(ENDPOINT_ID, endpointID.toString());
    if(federationID != null)
      result.put(FEDERATION_ID, federationID.toString());
    if(basePort != 42420)
      result.put(BASE_PORT, basePort);
    if(!ApplicationType.unknown.equals(applicationType))
      result.put(APPLICATION_TYPE, applicationType.name());
    return result;
    }
  public byte[] toByteArray()
    {
    // toString(0) gives the compact form; the bytes use the platform default charset, as does the
    // decoding in fromByteArray.
    return this.toJSON().toString(0).getBytes();
    }
  public static Signet fromByteArray(byte[] byteArray)
    //--------------------------------------------------
    {
    return fromJSON(new JSONObject(new String(byteArray)));
    }
  public static Signet fromJSON(JSONObject json)
    //--------------------------------------------
    {
    Signet result = new Signet();
    // Keys are handled independently: a failure on one is logged at FINE and the remaining keys
    // are still read, and keys the switch does not know are ignored.
    for(String key : json.keySet())
      {
      try
        {
        switch(key)
          {
          case ALIAS:
            result.alias = json.getLong(key);
            break;
          case PUBLIC_KEY:
            result.publicKey = json.getByteArray(key);
            break;
          case NETWORK_ADDRESSES:
            {
            JSONArray array = json.getJSONArray(key);
            // Clearing first makes the array replace the list instead of extending it.
            result.networkAddresses.clear();
            for(int i = 0; i < array.length(); i++)
              {
              try
                {
                // getByAddress throws UnknownHostException for byte arrays whose length is neither
                // 4 nor 16; such entries are skipped and the others kept.
                InetAddress address = InetAddress.getByAddress(array.getByteArray(i));
                result.networkAddresses.add(address);
                }
              catch(UnknownHostException e)
                {
                }
              }
            break;
            }
          case ENDPOINT_ID:
            result.endpointID = EndpointID.fromString(json.getString(key));;
            break;
          case FEDERATION_ID:
            result.federationID = FederationID.fromString(json.getString(key));;
            break;
          case BASE_PORT:
            result.basePort = json.getInt(key);
            break;
          case APPLICATION_TYPE:
            {
            try
              {
              // An unrecognized name leaves the existing type in place instead of failing the
              // whole key.
              result.applicationType = ApplicationType.valueOf(json.getString(key));
              }
            catch(Exception e)
              {           
              }
            }
          }
        }
      catch(Exception ex)
        {
        LOG.log(Level.FINE, "Fault reading signet", ex);
        }
      }
    return result;
    }
  public ApplicationType getApplicationType()
    {
    return applicationType;
    }
  /**
   * Like every setter here, returns true only on a real change so callers can detect updates.
   */
  public boolean setApplicationType(ApplicationType applicationType)
    {
    if(this.applicationType != applicationType)
      {
      this.applicationType = applicationType;
      return true;
      }
    return false;
    }
  public int getBasePort()
    {
    return basePort;
    }
  public boolean setBasePort(int basePort)
    {
    if(!Objects.equals(basePort, this.basePort))
      {
      this.basePort = basePort;
      return true;
      }
    return false;
    }
  public Long getAlias()
    {
    return alias;
    }
  public boolean setAlias(Long alias)
    {
    if(!Objects.equals(alias, this.alias))
      {
      this.alias = alias;
      return true;
      }
    return false;
    }
  public byte[] getEncodedPublicKey()
    {
    return publicKey;
    }
  public boolean setEncodedPublicKey(byte[] publicKey)
    {
    // Compares contents, so a new array holding the same bytes counts as unchanged.
    if(!Arrays.equals(publicKey, this.publicKey))
      {
      this.publicKey = publicKey;
      return true;
      }
    return false;
    }
  public LinkedList<InetAddress> getNetworkAddresses()
    {
    // Returns a copy, so editing it does not alter this signet; setNetworkAddresses is the way to
    // change the list.
    return new LinkedList<InetAddress>(networkAddresses);
    }
  private boolean areListsTheSame(LinkedList<InetAddress> first, LinkedList<InetAddress> second)
    {
    // Either list could be null
    if(first == null && second != null)
      return false;
    if(first != null && second == null)
      return false;
    if(first == null && second == null)
      return true;
    if(first.size() != second.size())
      return false;
    // Same size and every element of first found in second, so order is ignored: [A,B] matches
    // [B,A].
    return first.stream().noneMatch((address) -> !second.contains(address));
    }
  public boolean setNetworkAddresses(LinkedList<InetAddress> networkAddresses)
    {
    // Copies the given elements into the existing final list instead of keeping a reference to the
    // caller's list.
    if(!areListsTheSame(this.networkAddresses, networkAddresses))
      {
      this.networkAddresses.clear();
      this.networkAddresses.addAll(networkAddresses);
      return true;
      }
    return false;
    }
  public EndpointID getEndpointID()
    {
    return this.endpointID;
    }
  public boolean setEndpointID(EndpointID endpointID)
    {
    if(!Objects.equals(this.endpointID, endpointID))
      {
      this.endpointID = endpointID;
      return true;
      }
    return false;
    }
  public FederationID getFederationID()
    {
    return this.federationID;
    }
  public boolean setFederationID(FederationID federationID)
    {
    if(!Objects.equals(this.federationID, federationID))
      {
      this.federationID = federationID;
      return true;
      }
    return false;
    }
  public boolean isOwner(EndpointID endpointID)
    {
    return Objects.equals(this.endpointID, endpointID);
    }
  public boolean isOwner(FederationID federationID)
    {
    return Objects.equals(this.federationID, federationID);
    }
  @Override
  public String toString()
    {
    return this.toJSON().toString(0);
    }
  public boolean isDifferent(Object o)
    //----------------------------------
    {
    if(this == o)
      return false;
    if(o == null || getClass() != o.getClass())
      return true;
    Signet that = (Signet) o;
    // Unlike equals, compares every field; network addresses are compared in order here, so the
    // same addresses in another order count as different.
    return basePort != that.basePort
      || !Objects.equals(alias, that.alias)
      || !Arrays.equals(publicKey, that.publicKey)
      || !Objects.equals(networkAddresses, that.networkAddresses)
      || !Objects.equals(endpointID, that.endpointID)
      || !Objects.equals(federationID, that.federationID)
      || applicationType != that.applicationType;
    }
  @Override
  public int hashCode()
    {
    int hash = 5;
    // Only endpointID feeds the hash, matching equals, so signets with the same endpoint ID act as
    // one key in sets and maps even if other fields differ.
    hash = 67 * hash + Objects.hashCode(this.endpointID);
    return hash;
    }
  @Override
  public boolean equals(Object obj)
    {
    if(this == obj)
      return true;
    if(obj == null)
      return false;
    if(getClass() != obj.getClass())
      return false;
    final Signet other = (Signet) obj;
    return Objects.equals(this.endpointID, other.endpointID);
    }
  }
