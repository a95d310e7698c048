package quararix.catalogtree.auth;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

import quararix.catalogtree.ICatalogElement;

/**
 * Contract for checking a user's access to a catalog resource. isAccessible returns one of the
 * three ACCESS_ constants, and ACCESS_USE_BIOFFICE_DEFAULT passes the decision back to the default
 * permission check.
 */
public interface IResourcePermissionAuthorization
{
    /**
     * ACCESS_ALLOW
     */
    int ACCESS_ALLOW = 1;

    /**
     * ACCESS_DENY
     */
    int ACCESS_DENY = 2;

    /**
     * ACCESS_USE_BIOFFICE_DEFAULT
     */
    int ACCESS_USE_BIOFFICE_DEFAULT = 3;

    /**
     * Initial Settings
     * @param servletContext servletContext
     * @throws IOException IO exception
     */
    void config(ServletContext servletContext) throws IOException;
    
    /**
     * Check whether the resource needs to be checked
     * @param resource resource
     * @return true if need to be checked
     */
    boolean shallValidate(ICatalogElement resource);

    /**
     * Determine whether authority exists
     * @param sUserId sUserId
     * @param sResId sResId
     * @param resourceTrail resourceTrail
     * @return  ACCESS_ALLOW, ACCESS_DENY or ACCESS_USE_BIOFFICE_DEFAULT
     */
    int isAccessible(String sUserId, String sResId, List<ICatalogElement> resourceTrail);
}
