package quararix.freequery.sdk.user;

/**
 * 用户组
 */
public class Group extends UserElement {
}
