package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.json.JSONObject;

final class PayloadAssembler {

  private byte[] hold;
  private long whenLastFragmentWasReceived = 0;
  TransactionID transactionID;

  long fragmentCount = 0;

  PayloadAssembler(TransactionID transactionID, FragmentInformation fragmentInformation) {
    this.transactionID = transactionID;
    // The buffer is sized once to the whole payload. Each fragment is copied at its own start
    // index, so fragments may arrive in any order.
    hold = new byte[(int) fragmentInformation.totalPayloadSize];
  }

  /**
   * @param fragmentInformation information about the fragment
   * @param fragment            the fragment to be added
   * @return true if this was the last fragment
   */
  boolean addFragment(FragmentInformation fragmentInformation, byte[] fragment) {
    System.arraycopy(fragment, 0, hold, (int) fragmentInformation.fragmentStartIndex, fragment.length);
    whenLastFragmentWasReceived = MiviVia.getSystemCurrentTimeMillis();
    // Completion counts calls, not distinct fragments. A repeated fragment is counted again.
    ++fragmentCount;
    return fragmentCount == fragmentInformation.totalFragments;
  }

  /**
   * @param now current time
   * @return true if this assembler has expired
   */
  boolean hasExpired(long now) {
    // Until the first fragment arrives the timestamp is 0, so a fresh assembler reads as expired.
    return now - whenLastFragmentWasReceived > Constants.MAX_FRAGMENT_INTERVAL;
  }

  /**
   * @return the complete payload assembled from the fragments
   */
  PayloadContainer getPayloadContainer() {
    // This decodes with the platform default charset. After this call hold is null, so the
    // assembler cannot be read again.
    String payloadString = new String(hold);
    hold = null; // dereference
    transactionID = null; // dereference
    return new PayloadContainer(Payload.fromJSON(new JSONObject(payloadString)), payloadString);
  }
}
