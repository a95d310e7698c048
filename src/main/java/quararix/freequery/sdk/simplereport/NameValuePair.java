package quararix.freequery.sdk.simplereport;

/**
 * 名值对，同{@link quararix.sdk.service.simplereport.NameValuePair}
 */
public class NameValuePair extends quararix.sdk.service.simplereport.NameValuePair {
}
