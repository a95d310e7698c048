/*
 * Maps Hibernate booleans to an integer column: true is stored as 1 and false as 0, and reading
 * yields true only for exactly 1.
 */
package quararix.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BooleanType extends org.hibernate.type.BooleanType {

	private static final long serialVersionUID = 1L;

	public void set(PreparedStatement st, Boolean value, int index) throws SQLException {
        st.setInt(index, value.booleanValue() ? 1 : 0);
    }

    public Object get(ResultSet rs, String name) throws SQLException {
        return (rs.getInt(name) == 1 ? Boolean.TRUE : Boolean.FALSE);
    }
	
}
