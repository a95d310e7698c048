package quararix.freequery.sdk.simplereport;

/**
 * 报表参数，同{@link quararix.sdk.service.simplereport.Parameter}
 */
public class Parameter extends quararix.sdk.service.simplereport.Parameter {
}
