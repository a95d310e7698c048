package quararix.freequery.sdk.user;

/**
 * 用户
 */
public class User extends UserElement {
}
