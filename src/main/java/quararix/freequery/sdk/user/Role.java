package quararix.freequery.sdk.user;

/**
 * 角色
 */
public class Role extends UserElement {
}
