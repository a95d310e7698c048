/*
 * Looks up DataFormat entities by value type, by name, or all at once. Each lookup runs a named
 * query through the inherited AbstractDAO helpers, with arguments bound in the order given.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.util.ValueType;

public class DataFormatDAO extends AbstractDAO<DataFormat, String>{

    DataFormatDAO()
    {
        super(FreeQueryModule.getInstance().getDaoModule());
    }
    
    public List<DataFormat> getByType(ValueType type)
    {
        return this.findByNamedQuery("DataFormat.getByType", type);
    }
    
    public DataFormat getByName(String name)
    {
        // Uses the unique-result form of the lookup, so a name is expected to match a single
        // format.
        return this.findByNamedQueryUnique("DataFormat.getByName", name);
    }
    
    public List<DataFormat> getByAll()
    {
        return this.findByNamedQuery("DataFormat.getAll");
    }
}
