/*
 * Turns a field ID into the matching field business object. The field kind is read from the ID
 * itself, and most kinds are built straight from the ID. Java-query fields first resolve their
 * catalog node, its parent define node and that node's parent data source node, then load the
 * stored field. Business-view output fields are built only after their stored row is found. An ID
 * whose kind cannot be parsed, or has no case here, yields null.
 */
package quararix.freequery.repository;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BasicFieldBO;
import quararix.freequery.metadata.BasicProcedureFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryFieldBO;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.TableFieldUtil;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class CommonDAO extends AbstractDAO<Object, String> 
{

    /**
     * Package-private, so only code in this package can create the DAO. It binds to the DAO module
     * of the FreeQueryModule singleton.
     */
    CommonDAO()
    {
        super(FreeQueryModule.getInstance().getDaoModule());
    }

    public AbstractFieldBO searchAbstractFieldBO(String id)
    {
        // A null kind returns before any lookup, so an unparseable ID never reaches the catalog
        // tree or another DAO.
        FieldType type = TableFieldUtil.parseFieldTypeFromID(id);
        if (type == null) return null;
        switch (type)
        {
            case BASIC_FIELD:
                return new BasicFieldBO(id);
            case CALC_FIELD:
                return new CalcFieldBO(id);
            case PROC_FIELD:
                return new BasicProcedureFieldBO(id);
            case JAVA_QUERY_DEFINE_FIELD:
            {
                IJavaQueryData javaQueryData = null;
                try
                {
                    ICatalogElement catalog = FreeQueryModule.getInstance().getCatalogTreeModule().getResourceNodeById(id);
                    // A missing catalog node does not raise an error. It returns a placeholder
                    // built on no stored field, with alias and description DeletedField and the
                    // bare JAVAFIELD. prefix.
                    if (catalog == null)
                    {
                        JavaQueryFieldBO fieldBO = new JavaQueryFieldBO(null);
                        fieldBO.setPrefix("JAVAFIELD.");
                        fieldBO.setAlias("DeletedField");
                        fieldBO.setDesc("DeletedField");
                        return fieldBO;
                    }
                    // The prefix needs both the parent define node and the grandparent data source
                    // node. If either is missing, CATALOG_ELEMENT_NOT_FOUND is raised with the ID
                    // that failed to resolve.
                    ICatalogElement defineCatalog = FreeQueryModule.getInstance().getCatalogTreeModule().getParentCatalogElement(id);
                    if (defineCatalog == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
                    ICatalogElement dsCatalog = FreeQueryModule.getInstance().getCatalogTreeModule().getParentCatalogElement(defineCatalog.getId());
                    if (dsCatalog == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(defineCatalog.getId());
                    JavaQueryDefineField field = FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().load(id);
                    if (field == null) return null;
                    JavaQueryFieldBO fieldBO = new JavaQueryFieldBO(field);
                    // Example: a data source node named DS1 and a define node named Q1 give the
                    // prefix JAVAFIELD.DS1.Q1.
                    fieldBO.setPrefix("JAVAFIELD." + dsCatalog.getName() + "." + defineCatalog.getName() + ".");
                    fieldBO.setAlias(catalog.getAlias());
                    fieldBO.setDesc(catalog.getDesc());
                    return fieldBO;
                }catch(Exception e){
                    throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
                }finally{
                    if(javaQueryData != null){
                        javaQueryData.close();
                    }
                }
            }
            case BUSINESS_ATTRIBUTE:
                return new BusinessAttributeBO(id);
            case BUSINESSVIEW_OUTPUT_FIELD:
            {
                // The row is loaded only to confirm it exists; the business object is then built
                // from the loaded ID, and a missing row gives null.
                BusinessViewOutputField outputField = FreeQueryDAOFactory.getBusinessViewFieldDAO().load(id);
                if (outputField != null){
                    return  new BusinessViewOutputFieldBO(outputField.getId());
                }
                return null;
            }
        }
        return null;
    }
}
