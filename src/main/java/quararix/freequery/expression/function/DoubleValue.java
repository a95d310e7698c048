/*
 * Expression function with one field or numeric argument that appends a multiplication by two to
 * the argument's SQL text.
 */
package quararix.freequery.expression.function;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;

public class DoubleValue extends Function {
    @Override
    public void execute() {
        result.setType(params[0].getType());

        // Example: the argument text amount becomes the part amount * 2, typed like the argument.
        SQLPart part = new SQLPart( result.getType(),params[0].getSqlStr() + " * 2");

        // Clearing keeps result at exactly this one part.
        result.clear();
        result.add(part);

    }

    @Override
    public boolean checkParams() {
        if (params.length == 1
                && (params[0].getType() == SQLPartType.SQLFIELD
                    || params[0].getType() == SQLPartType.SQLNUM
                    || params[0].getType() == SQLPartType.SQLUnknown))
        {
            return true;
        }
        return false;
    }

	@Override
	public String getMDXValue() {

		// A non-numeric value throws NumberFormatException; "3" comes back as "3.0".
		return String.valueOf(Double.parseDouble(apParams[0]));
	}

}
